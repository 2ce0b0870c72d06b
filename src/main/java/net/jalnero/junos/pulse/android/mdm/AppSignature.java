/*
 * Decides whether a calling package is allowed by hashing its package name joined with each of its
 * signing certificates and looking the MD5 up in an allow list loaded from resources. The
 * constructor reads the list once. verifyCallingPackage then returns true at the first signature
 * whose hash is listed. logHash logs the hash of a name and signature in the same form.
 */
package net.jalnero.junos.pulse.android.mdm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.obralix.obralix.R;

/**
 * This class compares the package name and signing certificate
 * of a calling package to the list of allowed MD5 hashes
 * defined in the application resources.
 */

public class AppSignature {
	private List<String> mAllowedMD5 = new Vector<String>();
	private static final String TAG = "AppSignature";
	private Context mContext;
	
	public AppSignature(Context context) {
		mContext = context;
		// List entries are matched by exact string equality in contains, so they must be in the
		// same text form that SMUtility.md5 returns.
		String[] allowed = mContext.getResources().getStringArray(R.array.vpn_profile_allowed_package_md5);
		for(int i=0; i< allowed.length; i++)
			mAllowedMD5.add(allowed[i]);
	}
	
	public boolean verifyCallingPackage(String packageName) {
		boolean result = false;
		
		try {
			PackageInfo pkgInfo = mContext.getPackageManager().
					                      getPackageInfo(packageName,PackageManager.GET_SIGNATURES);
			if (pkgInfo != null ) {
				Signature[] sigs = pkgInfo.signatures;
				if (sigs != null && sigs.length > 0) {
					for(Signature sig: sigs) {
						// The hashed text is the package name, a colon, then the signature
						// characters; for example, package a.b with signature chars 3082 hashes
						// the string a.b:3082.
						String md5 = SMUtility.md5(packageName+":"+sig.toCharsString());
						if(mAllowedMD5.contains(md5)) {
							result = true;
							break;
						} else {
							Log.d(TAG, "verifyCaller failed for " + packageName +":" + sig.toCharsString()+" md5="+md5);
						}
					}
				} else {
					Log.d(TAG, "verifyCaller sigs is null or length <= 0");
				}
			} else {
				Log.d(TAG, "verifyCaller pkgInfo is null");
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,"verifyCaller exception: " + e.getMessage());
		}
		
		return result;
	}
	
	public static void logHash(String packageName, String sig) {
		String signature = packageName+":"+sig;
		String md5Sig = SMUtility.md5(signature);
		Log.d(TAG, "pkg signature is : " + md5Sig);
	}
}
