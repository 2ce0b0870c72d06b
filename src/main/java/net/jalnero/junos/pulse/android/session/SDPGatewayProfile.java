/*
 * Holds one gateway profile's strings and carries them between Android components as a Parcelable.
 * Setters other than setHash ignore null or empty input, so a field keeps its earlier value.
 * writeToParcel and the Parcel constructor use one shared field order, and CREATOR rebuilds
 * profiles through that constructor.
 */
package net.jalnero.junos.pulse.android.session;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class SDPGatewayProfile implements Parcelable {

	private String hash = null;

	private String id = null;

	private String vpnConnectionType = null;

	private String gatewayUri = null;

	private String friendlyName = null;

	SDPGatewayProfile() {
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getGatewayUri() {
		return gatewayUri.replaceAll("/login", "");
	}

	public String getHash() {
		return hash;
	}

	public String getId() {
		return id;
	}

	public String getVpnConnectionType() {
		return vpnConnectionType;
	}

	public void setFriendlyName(String friendlyName) {
		if (!TextUtils.isEmpty(friendlyName)) {
			this.friendlyName = friendlyName;
		}
	}

	public void setGatewayUri(String gatewayUri) {
		if (!TextUtils.isEmpty(gatewayUri)) {
			this.gatewayUri = gatewayUri;
		}
	}

	/**
	 * The only setter with no emptiness check, so it can clear the hash to null or "".
	 */
	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setId(String id) {
		if (!TextUtils.isEmpty(id)) {
			this.id = id;
		}
	}

	public void setVpnConnectionType(String vpnConnectionType) {
		if (!TextUtils.isEmpty(vpnConnectionType)) {
			this.vpnConnectionType = vpnConnectionType;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order friendlyName, gatewayUri, vpnConnectionType, id, hash must match the reads in
		// the Parcel constructor.
		dest.writeString(this.friendlyName);
		dest.writeString(this.gatewayUri);
		dest.writeString(this.vpnConnectionType);
		dest.writeString(this.id);
		dest.writeString(this.hash);
	}

	public static final Creator<SDPGatewayProfile> CREATOR = new Creator<SDPGatewayProfile>() {
		@Override
		public SDPGatewayProfile createFromParcel(Parcel in) {
			return new SDPGatewayProfile(in);
		}

		@Override
		public SDPGatewayProfile[] newArray(int size) {
			return new SDPGatewayProfile[size];
		}
	};

	/**
	 * Reads fields in the write order; any reordering would put values into the wrong fields.
	 */
	protected SDPGatewayProfile(Parcel in) {
		this.friendlyName = in.readString();
		this.gatewayUri = in.readString();
		this.vpnConnectionType = in.readString();
		this.id = in.readString();
		this.hash = in.readString();
	}
}
