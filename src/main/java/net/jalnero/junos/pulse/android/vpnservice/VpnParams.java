/*
 * Carries one VPN session's connection settings, mode flags and gateway list across an Android
 * Parcel. writeToParcel emits the fields in a fixed order. readFromParcel, reached through CREATOR
 * and the protected Parcel constructor, reads them back in the same order. The gateway list is the
 * only field that can be replaced after construction.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import net.jalnero.junos.pulse.android.session.SDPGatewayProfile;

public class VpnParams implements Parcelable{
	String mhost;
	String mcertHash;
	String mcookies;
	String mprofileName;
	boolean misAlwaysOnVpn;
	boolean misPerAppVpn;
	boolean mfipsEnabled;
	int mloglevel;
	/**
	 * Replaced wholesale by setGatewaysData; after unparceling it is a fresh list built by the
	 * Parcel, or null if null was written.
	 */
	List<SDPGatewayProfile> msdpGatewayData;
	boolean mEspMixMode;
	boolean mTuunelPreffered;
	boolean mIftTlsEnableZta;
	boolean mIftTlsEnableClassic;
	String mUserAgent;

	
	public List<SDPGatewayProfile> getGatewaysData()
	{
		return msdpGatewayData;
	}
	
	public VpnParams(
			String host, String cookies, String certHash, String profileName,
			boolean fipsEnabled,
			boolean isPerAppVpn,
			boolean isAlwaysOnVpn,
			List<SDPGatewayProfile> sdpGatewayData,
			int logLevel,
			boolean espMixMode,
			boolean tuunelPreffered,
			boolean iftTlsEnableZta,
			boolean iftTlsEnableClassic,
			String userAgent)
	{
		mhost = host;
		mcookies = cookies;
		mcertHash = certHash;
		mprofileName = profileName;
		mfipsEnabled = fipsEnabled;
		misPerAppVpn = isPerAppVpn;
		misAlwaysOnVpn = isAlwaysOnVpn;
		this.msdpGatewayData = sdpGatewayData;
		this.mloglevel = logLevel;

		this.mEspMixMode = espMixMode;

		mTuunelPreffered = tuunelPreffered;
		mIftTlsEnableZta = iftTlsEnableZta;
		mIftTlsEnableClassic = iftTlsEnableClassic;
		mUserAgent = userAgent;

	}
	@Override
	public int describeContents() {   
		return 0;  
	 }
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(mhost);  
		dest.writeString(mcookies);  
		dest.writeString(mcertHash);  
		dest.writeString(mprofileName);
		// Each boolean travels as one byte, 1 or 0; readFromParcel treats any nonzero byte as
		// true.
		dest.writeByte((byte) (mfipsEnabled ? 1 : 0));
		dest.writeByte((byte) (misPerAppVpn ? 1 : 0));
		dest.writeByte((byte) (misAlwaysOnVpn ? 1 : 0));
		// A null list is written as a -1 count, which createTypedArrayList later turns back into
		// null.
		dest.writeTypedList(msdpGatewayData);
		dest.writeInt(mloglevel);
		dest.writeByte((byte) (mEspMixMode ? 1 : 0));
		dest.writeByte((byte) (mTuunelPreffered ? 1 : 0));
		dest.writeByte((byte) (mIftTlsEnableZta ? 1 : 0));
		dest.writeByte((byte) (mIftTlsEnableClassic ? 1 : 0));
		dest.writeString(mUserAgent);
	}
	/**
	 * Must read exactly the types and order writeToParcel writes. A field added to, removed from
	 * or moved in only one of the two methods shifts every later read, for example turning a flag
	 * byte into part of the log-level int.
	 */
	public void readFromParcel(Parcel source)
	{
		mhost = source.readString();  
		mcookies = source.readString();  
		mcertHash = source.readString();  
		mprofileName = source.readString();
		mfipsEnabled = source.readByte() != 0;
		misPerAppVpn = source.readByte() != 0;
		misAlwaysOnVpn = source.readByte() != 0;
		// Each entry is rebuilt through SDPGatewayProfile's own CREATOR, so that class's parceling
		// must match what writeTypedList wrote.
		msdpGatewayData =  source.createTypedArrayList(SDPGatewayProfile.CREATOR);
		mloglevel = source.readInt();
		mEspMixMode = source.readByte() != 0;
		mTuunelPreffered = source.readByte() != 0;
		mIftTlsEnableZta = source.readByte() != 0;
		mIftTlsEnableClassic = source.readByte() != 0;
		mUserAgent = source.readString();
	}
	
	public static final Parcelable.Creator<VpnParams> CREATOR = new Creator<VpnParams>() {  
	     
	    public VpnParams createFromParcel(Parcel source) {  
	    	VpnParams p = new VpnParams(source);  
	    	return p;  
	    }  
	    @Override  
	    public VpnParams[] newArray(int size) {  
	        return new VpnParams[size];  
	    }  
	      
	};  
	/**
	 * All fields start at Java defaults and are filled only by readFromParcel.
	 */
	protected VpnParams(Parcel source) {  
		    readFromParcel(source);  
	  
	} 
	public void setGatewaysData(List<SDPGatewayProfile> gatewaysData) {
		msdpGatewayData = gatewaysData;
	}	
}
