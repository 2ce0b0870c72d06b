/*
 * Exposes VPN profile management to other apps through a bound AIDL interface. doCommand parses an
 * XML batch into VpnCommand objects and runs them one by one against the profile database, the
 * settings store and the application's in-memory profiles, stopping at the first failure. The
 * other binder methods list, query, start and stop connections, mostly through inherited *Impl
 * methods. Per-command database work is done under JunosDbAdapter.VpnProfileDbLock, with the
 * adapter opened and closed around each command.
 */
package net.jalnero.junos.pulse.android.vpnprofile;

import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.security.KeyChain;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.CertUtil;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SMUtility;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.obralix.obralix.R;
import net.obralix.obralix.vpnprofile.IVpnProfile;

public class VpnProfileService extends VpnSamsungKnoxService {
	
	public static String TAG = "VpnProfile";
	
	/**
	 * Returned from onBind. doCommand and getAllConnections check the caller first, and the other
	 * methods delegate to the inherited implementations.
	 */
	private final IVpnProfile.Stub binder = new IVpnProfile.Stub() {

		@Override
		public int doCommand(String xml) {
			
			// A caller that fails verification gets -12 before any XML is parsed.
			if(!verifyCaller()) {
				return -12;
			}
			
			int rc  = 0;
			// Null or blank input becomes an empty string, so the parser always receives a
			// non-null value.
			String xmlTrimmed = TextUtils.isEmpty(xml) ? "" : xml.trim();
			
			// The XML can carry certificate and key data, so only its length is logged
			Log.d("VPNProfile", "doCommand xml length=" + xmlTrimmed.length());
			VpnProfileParser parser = new VpnProfileParser();
			boolean bRet = parser.parseXml(xmlTrimmed);
			int numCmdsSuccessful = 0;
			if (bRet) {
				List<VpnCommand> commands = parser.getCommands();
				for (VpnCommand command : commands) {
					if (command != null) {
						// Before each command runs, a negative errorCode from validate() ends the
						// batch with that code. Commands already applied are not rolled back.
						if (command.errorCode < 0) {
							rc = command.errorCode;
							break;
						}
					} else {
						continue;
					}
					
					// Storage defaults to type 2 with no cert or key reference. Inline cert and
					// key data take priority and give type 6, with settings keys built by hashing
					// the caller package, connection name and a suffix, for example
					// "pkg:Work:cert" and "pkg:Work:key". Otherwise a certPath alone gives type
					// 10, and the path itself is used as the cert reference.
					int keystoreType = 2;
					String certDataUri = null;
					String keyDataUri = null;
					String className = null;
					String providerName = null;
					
					if (!TextUtils.isEmpty(command.certData) && !TextUtils.isEmpty(command.keyData)) {
						keystoreType = 6;

						certDataUri = SMUtility.md5(mCallerPkgName + ":" +  command.connectionName + ":cert");
						keyDataUri = SMUtility.md5(mCallerPkgName + ":" +  command.connectionName + ":key");
					} else if(!TextUtils.isEmpty(command.certPath)){
						keystoreType = 10;
						certDataUri = command.certPath;
					} 
					
					// The scheme test ignores case. A URL with neither prefix is lowercased and
					// the https prefix is put in front of it.
					if(!TextUtils.isEmpty(command.url)) {
						String urlLowerCase = command.url.toLowerCase();
						if(!urlLowerCase.startsWith(getString(R.string.intranet_https)) &&
						   !urlLowerCase.startsWith(getString(R.string.intranet_http))) {
							command.url = getString(R.string.intranet_https) +urlLowerCase;
						}
					}
					
					// The lock covers open, the command's reads and writes, and close. The adapter
					// is closed in finally, so it is released even when a step throws.
					synchronized (JunosDbAdapter.VpnProfileDbLock) {
						mDbAdapter.open();
						try {
							if (command.commandId == VpnCommand.COMMAND_ADD_PROFILE) {
								// Add looks the name up with a null owner, so a name already used
								// by any package blocks it. Update, check and delete only look up
								// profiles owned by the caller.
								long id = mDbAdapter.getProfileId(command.connectionName,null);
								
								if (id >= 0) {
									Log.d("VPNProfile", "doCommand profile already exists");
									rc = -9;
								} else if (!TextUtils.isEmpty(command.aliasName) && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									Log.d("VPNProfile", "doCommand aliasName not supported");
									rc = -11;	
									
								} else if (!TextUtils.isEmpty(command.aliasName) && (!TextUtils.isEmpty(command.keyData) || !TextUtils.isEmpty(command.certData))) {
									Log.d("VPNProfile", "doCommand cert/key cannot coexist with aliasName");
									rc = -3;	
								} else if(!TextUtils.isEmpty(command.aliasName) &&
							       	      !aliasExists(command.url, command.aliasName)) {
									Log.d("VPNProfile", "doCommand aliasName not found in the keystore: "+ command.aliasName);
									rc = -14;	
								} else {
									// The inline cert and key are stored before the database row
									// is created. If the create fails, rc becomes -7 but these
									// entries stay in settings.
									if (keystoreType == 6) {
										SettingsUtil.setStringValueForKey(certDataUri, command.certData);
										SettingsUtil.setStringValueForKey(keyDataUri, command.keyData);
										Log.d("VPNProfile", "doCommand SettingsUtil added key " + certDataUri);
										Log.d("VPNProfile", "doCommand SettingsUtil added key " + keyDataUri);
									}
								   	id = mDbAdapter.createProfile(command.connectionName,
										command.url, command.username, command.realm, command.role, certDataUri, keyDataUri,
										keystoreType, className, providerName,
										mCallerPkgName, command.aliasName, 0, 0, command.extra);
	
									if (id >= 0) {
										mDbAdapter.refreshProfileContents();
										// The new profile becomes the default when the command
										// asks for it or when no default is set yet (-1).
										if ((command.setAsDefault) || (mApplication.getDefaultProfileID() == -1)) {
											mApplication.setDefaultProfileID(id);
										}
										JunosApplication.getApplication().sendProfileChangeEventToRN();
									} else {
										Log.d("VPNProfile", "doCommand profile add failed");
										rc = -7;
									}
								}
							} else if (command.commandId == VpnCommand.COMMAND_UPDATE_PROFILE) {
								long id = mDbAdapter.getProfileId(command.connectionName, mCallerPkgName);
	
								if (id >= 0) {
									if(!TextUtils.isEmpty(command.aliasName) &&
								       !aliasExists(command.url, command.aliasName)) {
										Log.d("VPNProfile", "doCommand aliasName not found in the keystore: "+ command.aliasName);
										rc = -14;
									}
									else  if (mDbAdapter.updateProfileEx(id,
										 command.connectionName,
										 command.url, command.username, command.realm, command.role, certDataUri, keyDataUri, keystoreType, className, mCallerPkgName, command.aliasName,
										 0, 0, command.extra)) {
										// Settings entries are written only after the database
										// update succeeds, and the in-memory copy is then updated
										// with the same values.
										if (keystoreType == 6) {
											SettingsUtil.setStringValueForKey(certDataUri, command.certData);
											SettingsUtil.setStringValueForKey(keyDataUri, command.keyData);
											Log.d("VPNProfile", "doCommand SettingsUtil added key " + certDataUri);
											Log.d("VPNProfile", "doCommand SettingsUtil added key " + keyDataUri);
										}
										mApplication.updateProfileEx(id,
										 command.connectionName,
										 command.url, command.username, command.realm, command.role, certDataUri, keyDataUri, keystoreType, className, mCallerPkgName, command.aliasName,
										 0, 0, command.extra);
										if (command.setAsDefault) {
											mApplication.setDefaultProfileID(id);
										}
										JunosApplication.getApplication().sendProfileChangeEventToRN();
									} else {
										Log.d("VPNProfile", "doCommand profile update failed");
										rc = -6;
									}
								} else {
									Log.d("VPNProfile", "doCommand profile not found");
									rc = -8;
								}
							} else if (command.commandId == VpnCommand.COMMAND_CHECK_PROFILE) {
								long id = mDbAdapter.getProfileId(command.connectionName, mCallerPkgName);
	
								if (id >= 0) {
									// Returns 0 when everything matches, or the negative code of
									// the first mismatch, which ends the batch.
									rc = checkProfileMatch(id, command.url, command.username, command.realm,
												 command.role, certDataUri, keyDataUri, keystoreType,
												 command.aliasName);
								} else {
									Log.d("VPNProfile", "doCommand profile not found");
									rc = -8;
								}
							} else if (command.commandId == VpnCommand.COMMAND_ADD_TO_KEY_STORE){
								if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									Log.d("VPNProfile", "doCommand addToKeyStore not supported");
									rc = -11;
								} else {
									// Only the certPath case passes here, because 10 & 8 = 8 while
									// 6 & 8 and 2 & 8 are both 0. Inline data or no cert at all
									// gives -4.
									if((keystoreType & 8) != 0 && !TextUtils.isEmpty(certDataUri)){
										if(!installCertificate(command.aliasName, certDataUri)){
											rc = -1;
										}
									} else {
										Log.e("VPNPrpfile", "cert path empty for ADD_TO_KEY_STORE");
										rc = -4;
									}
								}
							} else if (command.commandId == VpnCommand.COMMAND_DELETE_PROFILE) {
								long id = mDbAdapter.getProfileId(command.connectionName, mCallerPkgName);
								if (id >= 0) {
									VpnProfile profile = mApplication.getProfile(id);
									
									// The settings keys are rebuilt with the same hash formula
									// used on add, from the stored profile name.
									if(profile != null && (profile.getFlags() & JunosDbAdapter.FLAG_PATH_NOT_A_FILE) != 0) {
										String certEntryKey = SMUtility.md5(mCallerPkgName + ":" +  profile.getName() + ":cert");
										SettingsUtil.deleteEntryForKey(certEntryKey);
										Log.d("VPNProfile", "doCommand SettingsUtil deleted key " + certEntryKey);
										String keyEntryKey = SMUtility.md5(mCallerPkgName + ":" +  profile.getName() + ":key");
										SettingsUtil.deleteEntryForKey(keyEntryKey);
										Log.d("VPNProfile", "doCommand SettingsUtil deleted key " + keyEntryKey);
									}
									
									// The database row is removed first, and the in-memory profile
									// is dropped only if that delete succeeds.
									if (mDbAdapter.deleteProfile(id)) {
										mApplication.removeProfile(id);
										JunosApplication.getApplication().sendProfileChangeEventToRN();
									} else {
										Log.d("VPNProfile", "doCommand profile delete failed");
										rc = -5;
									}
								} else {
									Log.d("VPNProfile", "doCommand profile not found");
									rc = -8;
								}
							} else {
								Log.e("VPNProfile", "commandId unexpected: "
											+ command.commandId);
								rc = -2;
							}
						} catch (Exception e) {
							Log.d("VpnProfile", "doCommand exception " + e);
							// An exception keeps any error code already set, and otherwise becomes
							// -1.
							if (rc == 0) rc = -1;
						} finally {
							mDbAdapter.close();
						}
					}
					// The first non-zero result stops the batch, so later commands never run.
					if (rc != 0) {
						break;
					} else {
						numCmdsSuccessful++;
					}
				}
			} else {
				Log.d("VPNProfile", "doCommand processXML returned an error");
				rc = -10;
			}

			// Any success count replaces the error code. For example, two successful commands
			// followed by one that fails with -8 return 2. With no successes the error code is
			// returned, and an empty batch returns 0.
			if (numCmdsSuccessful > 0) {
				rc = numCmdsSuccessful;
			}
			Log.d("VPNProfile", "doCommand returning " + rc);
			return rc;
		}


		@Override
		public List<String> getAllConnections() {
			// Return null if the caller fails verification
			if(!verifyCaller()) {
				return null;
			}
		
			List<String> strList = new Vector <String>();
			List<VpnProfile> profileList = mApplication.getProfiles();
			if(profileList != null) {
				for (int i = 0; i < profileList.size(); i++) {
					VpnProfile p = profileList.get(i);
					// Only list profiles created through the AIDL interface
					if(p.isProfileCreatedFromAIDLInterface()) {
						strList.add(p.getName());
					}
				}
			}

			Log.d(TAG, "getAllConnections: size=" + strList.size());
			return strList;
		}

		@Override
		public String getConnection(String name) {return getConnectionImpl(name);}

		@Override
		public int removeConnection(String name) {return removeConnectionImpl(name);}

		@Override
		public int startConnection(String name) {return startConnectionImpl(name);}
		
		@Override
		public int stopConnection(String name) {return stopConnectionImpl(name);}

		@Override
		public String getErrorString(String name) {
			return getErrorStringImpl(name);
		}
 
		@Override
		public int getState(String name) {return getStateImpl(name);}

		@Override
		public int getVersion() {
			// Fixed interface version reported to callers.
			int version = 4;
			Log.d("VPNProfile", "getVersion: returning " + version);
			return version;
		}
	
		@Override
		public int createConnection(String json) {return createConnectionImpl(json);}
	};
	
	/**
	 * An alias counts as present only when the KeyChain returns a non-empty certificate chain and
	 * a private key for it.
	 */
	private boolean aliasExists(final String url, final String aliasName) {
		try {
			final X509Certificate[] chain   = KeyChain.getCertificateChain(mApplication, aliasName);
			final PrivateKey        prvtKey = KeyChain.getPrivateKey(mApplication, aliasName);
			if(chain != null && chain.length > 0 && prvtKey != null) {
				return true;
			}
		} catch (final Exception ex) {
			Log.d("VPNProfile", "aliasExists Exception: " + ex);
			return true;
		}
		
		Log.d("VPNProfile", "Alias does not exist: " + aliasName);
		return false;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("VPNProfile", "onBind");
		return binder;
	}
	
	@Override
	public void onCreate() {
		Log.d("VPNProfile", "onCreate");
		super.onCreate();
	}
	
	/**
	 * Reads the whole file into a buffer sized to the file's length and hands the bytes to the
	 * system KeyChain installer as PKCS#12 data. An invalid path or a read error returns false.
	 */
	private boolean installCertificate(final String alias, final String certPath) {
		final byte[] chain;
		if(!CertUtil.isValidFilePath(certPath)) {
			return false;
		}
		final File certFile = new File(certPath);
		chain = new byte[(int) certFile.length()];
		FileInputStream fis = null;
		boolean loadingFailed = false;
		try {
			fis = new FileInputStream(certFile);
			fis.read(chain);
			fis.close();
		} 
		catch(IOException e) { 
			loadingFailed = true;
		} 
		finally {
			if (fis != null) {
				try { 
					fis.close(); 
				} catch (Exception e) { 
					Log.e("VPNProfile", "Error closing file");
				} 
			}
		}
		if(loadingFailed) {
			return false;
		}
		final Intent keyChainIntent = KeyChain.createInstallIntent();
		// A Service has no activity task of its own, so starting an activity from it needs
		// NEW_TASK.
		keyChainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		keyChainIntent.putExtra(KeyChain.EXTRA_PKCS12, chain);
		if(!TextUtils.isEmpty(alias)) {
			keyChainIntent.putExtra(KeyChain.EXTRA_NAME, alias);
		}
		startActivity(keyChainIntent);
		// True means only that the installer screen was launched, not that the user completed the
		// install.
		return true;
	}
	
	/* This function matches user supplied parameters with what is contained in the
	 * VpnProfile for the user's connection.
	 * 
	 * Returns:
	 * 	0 if every supplied parameter matches
	 *  -8 if the profile object cannot be found
	 * 	< 0 if there was a mismatch for the supplied variable
	 */
	private int checkProfileMatch(long id, String url, String username, String realm, 
								  String role,String certPath,String keyPath,
								  int keystoreType, String certAlias)
	{
		// Checks run in a fixed order (url, username, realm, role, cert, key, alias), and empty
		// arguments are skipped. For example, a matching url with a different username returns -20
		// and the later fields are not compared. certPath and keyPath here are the derived
		// references from doCommand, not raw data.
		int result = 0;
		VpnProfile p = mApplication.getProfile(id);
		
		if(p == null) {
			result = -8;
			return result;
		}
		
		if(!TextUtils.isEmpty(url) && !url.equals(p.getUrl())) {
			Log.d("VPNProfile", "checkProfile: url mismatch: " + url + " vs " + p.getUrl());
			result = -19;
			return result;
		}
		
		if(!TextUtils.isEmpty(username) && !username.equals(p.getUsername())) {
			Log.d("VPNProfile", "checkProfile: username mismatch: " + username + " vs " + p.getUsername());
			result = -20;
			return result;
		}

		if(!TextUtils.isEmpty(realm) && !realm.equals(p.getRealm())) {
			Log.d("VPNProfile", "checkProfile: realm mismatch: " + realm + " vs " + p.getRealm());
			result = -21;
			return result;
		}

		if(!TextUtils.isEmpty(role) && !role.equals(p.getRole())) {
			Log.d("VPNProfile", "checkProfile: role mismatch: " + role +" vs "+ p.getRole());
			result = -22;
			return result;
		}

		if(!TextUtils.isEmpty(certPath) && !certPath.equals(p.getCertPath())) {
			Log.d("VPNProfile", "checkProfile: certPath mismatch: " + certPath +" vs "+ p.getCertPath());
			result = -23;
			return result;
		}

		if(!TextUtils.isEmpty(keyPath) && !keyPath.equals(p.getKeyPath())) {
			Log.d("VPNProfile", "checkProfile: keyPath mismatch: " + keyPath +" vs "+ p.getKeyPath());
			result = -24;
			return result;
		}
		
		if(!TextUtils.isEmpty(certAlias) && !certAlias.equals(p.getCertAlias())) {
			Log.d("VPNProfile", "checkProfile: aliasName mismatch: " + certAlias +" vs "+ p.getCertAlias());
			result = -25;
			return result;
		}
		
		Log.d("VPNProfile", "checkProfile: match found for all parameters!!!");
		
		return result;
	}
	
}
