/*
 * Pins gateway TLS certificates by the lowercase hex SHA-256 of their DER encoding and installs
 * SSL socket factories for HTTPS connections, keeping all trust state in static fields shared by
 * the whole process. Thumbprints live in the in-memory thumbPrintHostMap and
 * storethumbClassicPrint maps, in the "hashes" preferences, and in the "hashes_permanent"
 * preferences, which no method here clears. checkServerTrust picks its path from mConnectionType,
 * which setConnectionType or trustUserAllowedHttpsCertificates must set before it runs. On first
 * contact it records the presented thumbprint; later it compares against the stored one and, on
 * mismatch, may fall back to CA trust managers. It stores the outcome in sCertTrusted and the
 * rejected certificate rather than throwing, so callers read isCertTrusted and getUntrustedCert
 * afterwards.
 */
package android.net.http;

import android.security.KeyChainException;
import android.text.TextUtils;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.CertUtil;
import net.jalnero.junos.pulse.android.util.ClientCertificate;
import net.jalnero.junos.pulse.android.util.KeystoreCertUtil;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.Prefs;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.vpn.Profile;

public final class SSLUtilities {
    /**
     * Compared against mConnectionType in checkServerTrust; any other value, including the default
     * 0, makes that method do nothing.
     */
    private static final byte CONNECTION_TYPE_PZT = 1;
    private static final byte CONNECTION_TYPE_ONBOARDING = 2;
    
    // connection types
    private static byte mConnectionType;
    /**
     * Starts true and changes only through setServerCertTrusted; the trust checks in this class
     * neither read nor write it.
     */
    private static boolean sServerCertTrusted = true;
    /**
     * Fallback key when a lookup is given a null host, and an extra key under which
     * setSessionX509ThumbPrint_SHA256 always stores the thumbprint if it is non-empty.
     */
    private static String sHostName = "";
    /**
     * Mirrored as a string through SettingsUtil by setSessionSSLCert; clearSessionCert resets
     * both.
     */
    private static SslCertificate sSessionSslCert;
    /**
     * Last thumbprint passed to setSessionX509ThumbPrint_SHA256; lookups read the maps and
     * preferences instead of this field.
     */
    private static String sX509thumbPrint_SHA256_PZT;
    /**
     * Overwritten by every classic lookup or store, so it holds the result of the most recent
     * classic call, not a per-profile value.
     */
    private static String sX509thumbPrint_SHA256_CLASSIC;
  /**
   * Single onboarding pin for the process, never persisted; the first onboarding check fills it
   * and clearOnboardingSessionCert empties it.
   */
  private static String sOnboardX509thumbPrint_SHA256;
    /**
     * Defaults to false until a check or clearSessionCert sets it; setUntrustedCert is the only
     * place besides checkServerTrust that sets it false.
     */
    private static boolean sCertTrusted;
    private static X509Certificate sX509UntrustedCert;
    /**
     * Cached factory returned by trustUserAllowedHttpsCertificates; rebuilt on every call while
     * any SDP profile exists, otherwise kept after its first creation.
     */
    private static MySSLSocketFactory mySslSocketFactory = null;
    /**
     * In-memory mirror of the "hashes" preferences, keyed by host name, IP address or profile URL;
     * lookups try it before the preferences.
     */
    private static final Map<String,String> thumbPrintHostMap = new HashMap<String,String>();
    /**
     * Only stored and returned here; no trust decision in this class depends on it.
     */
    private static boolean sPerformSessionOperation = false;
    /**
     * Reset to an empty string, not null, by resetHostNameVerifyUrl.
     */
    private static String sHostNameNVerifyUrl = "";
    
    private static String sSNIHost;

    /**
     * Both stay null if the application object was absent when the class loaded; every method that
     * reads or writes them would then throw NullPointerException.
     */
    private static Prefs hashprefs = null;
    private static Prefs hashPrefPermanent = null;
    /**
     * Public and mutable; once non-null it is reused as is by allowSystemTrustedServerCertificates
     * and the factory-returning trustUserAllowedHttpsCertificates.
     */
    public static X509TrustManager customX509TrustManager = null;
    /**
     * Profile URL or host to thumbprint cache for the classic path; values may be null because
     * getSessionX509ThumbPrint_SHA256Classic caches whatever the preferences returned.
     */
    public static final Map<String,String> storethumbClassicPrint = new HashMap<String,String>();

  static {
      // Runs once at class load, so preferences are never created later even if the application
      // object appears afterwards.
      if( JunosApplication.getApplication() != null ) {
          hashprefs = Prefs.create(JunosApplication.getContext(),"hashes");
          hashPrefPermanent =  Prefs.create(JunosApplication.getContext(),
                  "hashes_permanent");
      }
  }

   /**
    * Replaces the process-wide default hostname verifier; only HttpsURLConnection instances that
    * do not set their own verifier are affected.
    */
   public static void trustAllHostnames()
    {
        // Default HTTPS connections check the host name where the gateway requires a trusted server certificate
        HttpsURLConnection.setDefaultHostnameVerifier( TrustAllHostNameVerifier.Companion.getTrustAllHostNameVerifier() ); 
    }        
	/**
	 * Uses a fresh CustomX509TrustManager rather than the shared customX509TrustManager, and
	 * passes true as the factory's second argument.
	 */
	public static void trustAllCertsAndHosts() {
	    try {
	        final SSLContext sslcontext = SSLContext.getInstance("TLS");
	        sslcontext.init(null, new TrustManager[] { new CustomX509TrustManager(false) }, new SecureRandom());
	        HttpsURLConnection.setDefaultSSLSocketFactory(new MySSLSocketFactory(sslcontext, true));
	        
	    } catch (KeyManagementException e) {
	        Log.e("KeyManagementException ", e.getMessage());
	    } catch (NoSuchAlgorithmException e) {
	        Log.e("NoSuchAlgorithmException ", e.getMessage());
	    }
	    // Runs after the catch blocks, so the hostname verifier is replaced even when the TLS
	    // context could not be built.
	    trustAllHostnames();
	}
    /**
     * Default HTTPS connections check the server through the app's trust manager (the system's
     * trusted authorities, else the thumbprint the user accepted) and record what they saw.
     */
    public static void allowSystemTrustedServerCertificates() {
        try {
            final SSLContext sslcontext = SSLContext.getInstance("TLS");
            // Lazily created and then shared, so later calls and trustUserAllowedHttpsCertificates
            // keep using one instance.
            if (customX509TrustManager == null) {
                customX509TrustManager = new CustomX509TrustManager(false);
            }
            sslcontext.init(null, new TrustManager[] { customX509TrustManager }, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(new MySSLSocketFactory(sslcontext));
        } catch (KeyManagementException e) {
            Log.e("KeyManagementException ", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("NoSuchAlgorithmException ", e.getMessage());
        }
    }

    /**
     * Keeps the non-permanent hashes only for the listed gateways, taking each from memory and
     * then the preferences. Example: list [a, null, b], map {a=X}, prefs {b=Y, c=Z} gives map and
     * prefs {a=X, b=Y}; c is dropped, and so are listed gateways with no hash. hashPrefPermanent
     * and storethumbClassicPrint are left as they were, and a null list throws on iteration.
     */
    public static void ignoreAndClearGatewayHash(List<String> gatewaysToPersist) {
        Log.d("Clear preserved cert hashes {}","Persists hashes for {}"+gatewaysToPersist);
        Map<String,String> persistHashesMap = new HashMap<String,String>();
        for(String gateway : gatewaysToPersist) {
            if (gateway==null) {
                continue;
            }

            String hash = thumbPrintHostMap.get(gateway);
            if(TextUtils.isEmpty(hash)) {
                hash = hashprefs.getString(gateway, null);
            }
            if (!TextUtils.isEmpty(hash)) {
                persistHashesMap.put(gateway, hash);
            }
        }

        // Clears and commits before re-adding, so with an empty list or no hashes found every
        // non-permanent hash is removed.
        thumbPrintHostMap.clear();
        hashprefs.clear();
        hashprefs.commit();

        if(persistHashesMap.size() > 0) {
            thumbPrintHostMap.putAll(persistHashesMap);
            for (Map.Entry<String, String> eachEntry : thumbPrintHostMap.entrySet()) {
                hashprefs.putString(eachEntry.getKey(),eachEntry.getValue());
            }
            hashprefs.commit();
        }
    }
    public static void setHostName(String hostNameIn)
    {
    	debugLog("hostName = " + hostNameIn);
    	sHostName = hostNameIn;
    	
    }
    
    public static String getHostName()
    {
    	return sHostName;  	
    }
    
    /**
     * The string form is persisted through SettingsUtil; a null certificate stores an empty string
     * there, not null.
     */
    public static void setSessionSSLCert(SslCertificate theSSLCert){
    	sSessionSslCert = theSSLCert;
    	
    	if(theSSLCert != null){
    		Log.d(SSL_TAG, "setSessionSSLCert sslCert=" + !TextUtils.isEmpty(theSSLCert.toString()));
    		SettingsUtil.setVpnSessionSSLCert(theSSLCert.toString());
    	} else {
    		Log.d(SSL_TAG, "setSessionSSLCert sslCert=null");
    		SettingsUtil.setVpnSessionSSLCert("");
    	}
    }
    
    public static SslCertificate getSessionSslCert(){
    	Log.d(SSL_TAG, "getSessionSslCert" );
    	return sSessionSslCert;
    }
    
    /**
     * Sets the connection type
     * 
     * @param connectionType
     */
    public static void setConnectionType(byte connectionType)
    {
    	// Read by checkServerTrust on each call, so changing it affects handshakes already using a
    	// factory built earlier.
    	mConnectionType = connectionType;
    }
   
    public static void setSessionX509ThumbPrint_SHA256(String hostName, String thumbPrint){
    	Log.d(SSL_TAG, "X509thumbPrint_SHA256=" + !TextUtils.isEmpty(thumbPrint) );
    	debugLog("setSessionX509ThumbPrint_SHA256.X509thumbPrint_SHA256=" + thumbPrint);
    	sX509thumbPrint_SHA256_PZT = thumbPrint;
    	if(!TextUtils.isEmpty(sHostName)){
    		thumbPrintHostMap.put(sHostName, thumbPrint);
    		hashprefs.putString(sHostName,thumbPrint);
    		hashPrefPermanent.putString(sHostName,thumbPrint);
    		
    	}
    	if(!TextUtils.isEmpty(hostName)){
    		thumbPrintHostMap.put(hostName, thumbPrint);
    		hashprefs.putString(hostName,thumbPrint);
    		hashPrefPermanent.putString(hostName,thumbPrint);
    	}
    	hashprefs.commit();
    	hashPrefPermanent.commit();
    }

  public static boolean isServerCertTrusted() {
    return sServerCertTrusted;
  }
  
    public static boolean isCertTrusted()
    {
    	// Reports the result of the most recent check; a mismatch in checkServerTrust sets it
    	// false without any exception.
    	debugLog("sCertTrusted == " + sCertTrusted);
    	return sCertTrusted;
    }
    
    private static void debugLog(String text) {
    	// Nothing is logged unless Log.m_debug is set.
    	if(Log.m_debug) {
    		Log.d("SSLUtilities: " + text);
    	}
    }

  /**
     * Gets a recently viewed X509 certificate that was untrusted by the SDK
     */
    public static X509Certificate getUntrustedCert()
    {
    	return sX509UntrustedCert;
    }
    
    /**
     * Clears the session certificate and the stored session thumbprints
     */
    public static void clearSessionCert(){
    	// Resets only the session fields; the thumbprint maps, both preference sets and the
    	// onboarding pin are kept.
    	Log.d(SSL_TAG, "clearSessionCert");
    	debugLog("X509thumbPrint_SHA256=null");
    	sSessionSslCert = null;
    	sX509thumbPrint_SHA256_PZT = null;
    	sX509thumbPrint_SHA256_CLASSIC = null;
    	
    	SettingsUtil.setVpnSessionSSLCert("");
    	// Set to true, not false, so isCertTrusted reports trusted until the next check records a
    	// mismatch.
    	sCertTrusted = true;
    	sX509UntrustedCert = null;
    	
    }

    /**
     * Checks the server's certificate against the stored thumbprints
     */
    public static void checkServerTrust(boolean sessionCertTrusted,
    		X509Certificate[] x509Cert, String authType, Socket socket) throws CertificateException
    {
    	// Validates a presented chain by thumbprint according to mConnectionType. The PZT path
    	// returns at once when sessionCertTrusted is true and ignores a null chain; otherwise it
    	// pins on first contact or compares, with CA fallback on mismatch. The onboarding path
    	// compares against one in-memory pin. Mismatches are recorded, never thrown; only a
    	// CertificateEncodingException from hashing escapes.
    	String storedX509ThumbPrint_SHA256;
    	if(mConnectionType == CONNECTION_TYPE_PZT)
    	{
    		if(sessionCertTrusted)
    		{
    			return ;
    		}
    		if(x509Cert != null)
    		{
    			try
    			{
               
                // The SDP branch is chosen when the active profile is SDP, or, failing that, when
                // the SDP profile's log-upload flag is set and that profile is SDP.
                VpnProfile profile = JunosApplication.getApplication().getActiveProfile();
                boolean isSDPProfile = false;
                // for new sdp
                if (profile != null && profile.isSDPProfile()) {
                  isSDPProfile = true;
                } else {
                  // for old sdp - if active profile is not present then check if log upload is in progress. if yes then
                  // use pzt profile object for old sdp.
                  Prefs prefs = JunosApplication.getApplication().getLogUploadPrefs(JunosApplication.getApplication().getSDPProfile());
                  if ((prefs != null) && (prefs.getBoolean("SDP Client Log Upload progress", false))) {
                    profile = JunosApplication.getApplication().getSDPProfile();
                    if ((profile != null) && profile.isSDPProfile()) {
                      isSDPProfile = true;
                      debugLog("SSLUtilities: isSdp :true for log upload");
                    }
                  }
                }
        
                // When set, the peer IP is given a thumbprint entry if none exists yet in the map,
                // the clearable preferences or the classic cache; any exception here, including a
                // null socket, is printed and ignored.
                boolean m_transitionZTAClassicReassert =  JunosApplication.getApplication().getTransitionZTAClassicReassert();

                if (m_transitionZTAClassicReassert) {

                    try {
                        String thumbSHA256 = getThumbPrintFromCert_SHA256(x509Cert[0]) ;
                        if (TextUtils.isEmpty(checkKeyPresentInHostMap(socket.getInetAddress().getHostAddress()))) {
                            String realHashFromPref = checkKeyPresentInHashPref(socket.getInetAddress().getHostAddress());

                           if (TextUtils.isEmpty(realHashFromPref)) {
                                realHashFromPref = checkKeyPresentInClassicHashPref(socket.getInetAddress().getHostAddress());
                           }

                            if (TextUtils.isEmpty(realHashFromPref)) {
                               Log.d("getHostAddress : " + socket.getInetAddress().getHostAddress());
                               Log.d("getHostName : " + socket.getInetAddress().getHostName());

                               // Written to both preference sets but not to thumbPrintHostMap.
                               // Example: an IP with no stored hash gets the presented thumbprint
                               // here, the lookup below reads it back, and the comparison then
                               // matches.
                               storeX509ThumbPrintHashPref(socket.getInetAddress().getHostAddress(), thumbSHA256);
                            }
                        }
                    }
                    catch (Exception sslException) {
                        sslException.printStackTrace();
                    }
                }

                // Check pzt thumb print for either pzt/sdp profile.
                if (isSDPProfile) {
                  String ipAddress = socket == null ? null : socket.getInetAddress().getHostAddress();
                  storedX509ThumbPrint_SHA256 = getSessionX509ThumbPrint_SHA256(ipAddress);
                } else if (m_transitionZTAClassicReassert) {
              storedX509ThumbPrint_SHA256 = getX509ThumbPrint_SHA256Classic(socket.getInetAddress().getHostAddress());
              if(TextUtils.isEmpty(storedX509ThumbPrint_SHA256)){
                  // InetAddress.getHostName may perform a reverse lookup, so this fallback can
                  // block on the network.
                  storedX509ThumbPrint_SHA256 =  getX509ThumbPrint_SHA256Classic(socket.getInetAddress().getHostName());
              }
                } else {
                  storedX509ThumbPrint_SHA256 = getSessionX509ThumbPrint_SHA256Classic(profile == null ? null : profile.getUrl());
                }
              debugLog("checkServerTrusted.storedX509ThumbPrint_SHA256 = "
                  + storedX509ThumbPrint_SHA256);
    			if(TextUtils.isEmpty(storedX509ThumbPrint_SHA256))
    			{
    				// No thumbprint stored yet: record this certificate.
    				
    				SSLUtilities.setSessionSSLCert(new SslCertificate(x509Cert[0]));
            
            if (isSDPProfile) {
              // On rejection isTrustedCert has already set sCertTrusted false and stored the
              // untrusted certificate; nothing is pinned.
              if (isTrustedCert(x509Cert, authType) == false) {
                Log.d("cert is not trusted");
                return;
              }

              if (socket != null) {
                String thumbSHA256 = getThumbPrintFromCert_SHA256(x509Cert[0]) ;

                String ipAddress = socket.getInetAddress().getHostAddress();

                SSLUtilities.setSessionX509ThumbPrint_SHA256(ipAddress, thumbSHA256);

                // Each setSessionX509ThumbPrint_SHA256 call also writes under sHostName, so one
                // first contact can create up to three keys.
                SSLUtilities.setSessionX509ThumbPrint_SHA256(profile == null ? null : profile.getUrl(), thumbSHA256);

                 JunosApplication.getApplication().setHash(socket.getInetAddress().getHostName(),thumbSHA256);
              }
            } else {
              // Non-SDP first contact is pinned and trusted without a CA check; with a null
              // profile URL it is kept only in sX509thumbPrint_SHA256_CLASSIC and not persisted.
              SSLUtilities.setSessionX509ThumbPrint_SHA256Classic(getThumbPrintFromCert_SHA256(x509Cert[0]),
                  profile == null ? null : profile.getUrl());
            }

    				sCertTrusted = true;
    				debugLog("checkServerTrusted.sCertTrusted = true");
    				return;
    			}
    			
    			String thumbPrint = getThumbPrintFromCert_SHA256(x509Cert[0]);
    			debugLog("checkServerTrusted.thumbPrint == "+thumbPrint);
    			// Case-sensitive string comparison; stored thumbprints must use the same lowercase
    			// hex form that hexify produces.
    			if(thumbPrint.equals(storedX509ThumbPrint_SHA256))
    			{
    				debugLog("sCertTrusted = true");
    	    		sCertTrusted = true;
    	    		
    			}else
    			{
                    Log.d("checkServerTrusted cert hashed mismatch - 1");

            if (isSDPProfile) {
              // An SDP certificate that fails the pin but passes a CA check is re-pinned under the
              // peer IP only.
              sCertTrusted = isTrustedCert(x509Cert, authType);
              if (sCertTrusted) {
                if (socket != null) {
                  String ipAddress = socket.getInetAddress().getHostAddress();
                  SSLUtilities.setSessionX509ThumbPrint_SHA256(ipAddress, thumbPrint);
                }
              }
            }
            else {
              // Trust the certificate if the classic or system trust manager trusts it.
              sCertTrusted = false;

              // On failure isTrustedCertForClassic has already stored the certificate as
              // untrusted, even if the dialog flag below then accepts it.
              sCertTrusted = isTrustedCertForClassic(x509Cert,authType);
              if(sCertTrusted){
                  SSLUtilities.setSessionSSLCert(new SslCertificate(x509Cert[0]));

                  SSLUtilities.setSessionX509ThumbPrint_SHA256Classic(
                          getThumbPrintFromCert_SHA256(x509Cert[0]),
                          profile == null ? null : profile.getUrl());
                  debugLog("checkServerTrusted.sCertTrusted = true");
              }else if (!isSDPProfile && JunosApplication.acceptedNewCertDialog) {
                SSLUtilities.setSessionSSLCert(new SslCertificate(x509Cert[0]));

                SSLUtilities.setSessionX509ThumbPrint_SHA256Classic(
                    getThumbPrintFromCert_SHA256(x509Cert[0]),
                    profile == null ? null : profile.getUrl());
                sCertTrusted = true;
              }
            }
    			}
    			if(sCertTrusted){
    			  // Cached X509Cert for pzt/sdp profile.
            if (isSDPProfile) {
              if(socket != null){
                // The application-level hash is updated only for SDP profiles and only when a
                // socket is available.
                JunosApplication.getApplication().setHash(socket.getInetAddress().getHostName(),thumbPrint);
              }
            }
    			}else{
    				Log.d("untrusted certificate");
    				setUntrustedCert(x509Cert[0]);
    			}	
    			}
                catch(NoSuchAlgorithmException nsae)
    			{
    				Log.printStackTrace(nsae);
    			}
    			return;
    		}
    	}else if (mConnectionType == CONNECTION_TYPE_ONBOARDING )
    	{
    		try 
    		{
    			String onboardX509ThumbPrint_SHA256 = getOnboardSessionX509ThumbPrint_SHA256();
    			if(TextUtils.isEmpty(onboardX509ThumbPrint_SHA256))
    			{
    				// First onboarding certificate is pinned and trusted; there is no CA fallback,
    				// so a later mismatch stays untrusted until clearOnboardingSessionCert.
    				setOnboardSessionX509ThumbPrint_SHA256(getThumbPrintFromCert_SHA256(x509Cert[0]));
    				debugLog("sCertTrusted = true");
    	    		sCertTrusted = true;
    	    		
        		} else {
                String thumbPrint = getThumbPrintFromCert_SHA256(x509Cert[0]);
                if(thumbPrint.equals(onboardX509ThumbPrint_SHA256))
                {
                    debugLog("sCertTrusted = true");
                    sCertTrusted = true;

                }else
                {
                    Log.d("checkServerTrusted cert hashed mismatch");

                    setUntrustedCert(x509Cert[0]);
                }
    			}
    		}catch (NoSuchAlgorithmException e) 
    		{
    			Log.printStackTrace(e);
    		}
    	}
    }
    private static String checkKeyPresentInHashPref(String aKey){
            return hashprefs.getString(aKey, null);
        }
 /**
  * Preferences are consulted first; the classic cache answers only when the preferences hold
  * nothing for the key.
  */
 private static String checkKeyPresentInClassicHashPref(String aKey){

    String thumbPrint = hashprefs.getString(aKey,null);
    if(thumbPrint == null){
      thumbPrint = storethumbClassicPrint.get(aKey);
    }
    return thumbPrint;
  }

  private static String checkKeyPresentInHostMap(String theKey){

      return thumbPrintHostMap.get(theKey);
  }

  private static String getOnboardSessionX509ThumbPrint_SHA256()
  {
    return sOnboardX509thumbPrint_SHA256;
  }

  public static void setOnboardSessionX509ThumbPrint_SHA256(String thumPrint)
  {
    sOnboardX509thumbPrint_SHA256 = thumPrint;
  }

  /**
   * sCertTrusted and the untrusted certificate are left unchanged.
   */
  public static void clearOnboardingSessionCert()
  {
    Log.d("clearing onboarding session cert");
    sOnboardX509thumbPrint_SHA256 = null;
  }


  /**
   * A null hostName uses sHostName as the key; the preferences are read only when the map has
   * nothing and the key is non-empty, so an empty key returns the map value or null.
   */
  public static String getSessionX509ThumbPrint_SHA256(String hostName)
    {
      debugLog("getSessionX509ThumbPrint_SHA256.X509thumbPrint_SHA256=="+sX509thumbPrint_SHA256_PZT);
      String useKey;
      if(hostName!=null)
      {
        useKey = hostName;
      }
      else
      {
        useKey = sHostName;
      }
      String readThumbPrint = thumbPrintHostMap.get(useKey);
      if(TextUtils.isEmpty(readThumbPrint) && !TextUtils.isEmpty(useKey)){
          readThumbPrint = hashprefs.getString(useKey,null);
      }
      return readThumbPrint;
    }

   /**
    * Also overwrites sX509thumbPrint_SHA256_CLASSIC and caches the preference result, even null;
    * since the test is emptiness, a cached null or empty value triggers a new preference read next
    * time.
    */
   public static String getSessionX509ThumbPrint_SHA256Classic(String profile){
    sX509thumbPrint_SHA256_CLASSIC = null;
    sX509thumbPrint_SHA256_CLASSIC = storethumbClassicPrint.get(profile);
    debugLog("classic getSessionX509ThumbPrint_SHA256.X509thumbPrint_SHA256=" + sX509thumbPrint_SHA256_CLASSIC);
    if(TextUtils.isEmpty(sX509thumbPrint_SHA256_CLASSIC) && !TextUtils.isEmpty(profile)){
       sX509thumbPrint_SHA256_CLASSIC = hashprefs.getString(profile,null);
      storethumbClassicPrint.put(profile,sX509thumbPrint_SHA256_CLASSIC);
    }
    return sX509thumbPrint_SHA256_CLASSIC;
  }

  /**
   * Reads only the permanent preferences, so hashes removed by ignoreAndClearGatewayHash are still
   * found here; null uses sHostName.
   */
  public static String getSessionX509ThumbFromPermanent_SHA256(String profile){
    String useKey;
    if(profile != null){
      useKey = profile;
    }else{
      useKey = sHostName;
    }
    return hashPrefPermanent.getString(useKey,null);
  }

  /**
   * Falls back only when the cached value is null, not when it is empty, and then may copy an IP's
   * matching thumbprint to the profile key.
   */
  public static String getSessionX509ThumbPrint_SHA256ClassicValidate(String profile, 
		  																String thumbPrint){
	    sX509thumbPrint_SHA256_CLASSIC = storethumbClassicPrint.get(profile);
	    Log.d("classic getSessionX509ThumbPrint_SHA256ClassicValidate: " + sX509thumbPrint_SHA256_CLASSIC);

	    if(sX509thumbPrint_SHA256_CLASSIC == null && !TextUtils.isEmpty(profile)){
	    	sX509thumbPrint_SHA256_CLASSIC = retrieveThumbprintFromPrefs(profile,
	    																 thumbPrint);
	    }
	    return sX509thumbPrint_SHA256_CLASSIC;	  
  }

    private static String retrieveThumbprintFromPrefs(String profile,
                                                      String thumbPrint) {
        /* If an IPv4 key already holds this thumbprint,
           store it under the profile key as well */

        Map<String, ?> allEntries = hashprefs.getAll(); //Read all key value pairs from sharedpreffs.
        // Among the keys returned, the first that is an IPv4 address and still maps to thumbPrint
        // is used; otherwise whatever the profile key already holds, possibly null, is returned
        // and cached.
        List keysWithTargetValue = PulseUtil.getKeysForValue(allEntries, thumbPrint); //Find hosts with same fingerprint.
        Log.d("Values of keysWithTargetValue List: ", keysWithTargetValue.toString());

        Iterator itr = keysWithTargetValue.iterator();
        while (itr.hasNext()) {
            String url = (String) itr.next();   //Iterate all URLs till you find IP.

            if (!PulseUtil.isIPv4Address(url) || !allEntries.get(url).equals(thumbPrint)) {
                Log.d("SslUtilities", "not equals : " + url);
                Log.d("SslUtilities", "key :" + url);
                continue;
            }
            Log.d("SslUtilities",
                    "profileUrl : " + profile + " key " + url + " thumbPrint " + thumbPrint);
            hashprefs.putString(profile, thumbPrint);
            hashprefs.apply();
            allEntries.clear();
            keysWithTargetValue.clear();
            break;//If IP is found put pair in prefs and break.
        }

        sX509thumbPrint_SHA256_CLASSIC = hashprefs.getString(profile, null);
        storethumbClassicPrint.put(profile, sX509thumbPrint_SHA256_CLASSIC);
        return sX509thumbPrint_SHA256_CLASSIC;
    }

    /**
     * Ignores both in-memory maps; only a non-empty preference value is cached, so misses are
     * never cached.
     */
    public static String getX509ThumbPrint_SHA256Classic(String profile){
   String readThumbPrint= null;
   if(!TextUtils.isEmpty(profile)){
      readThumbPrint= hashprefs.getString(profile,null);
      if(!TextUtils.isEmpty(readThumbPrint)){
       storethumbClassicPrint.put(profile,readThumbPrint);
      }
    }
    return readThumbPrint;
  }

  /**
   * Both arguments must be non-empty; only the preference sets are written, so
   * getSessionX509ThumbPrint_SHA256 finds the value through its preference fallback rather than
   * the map.
   */
  public static void storeX509ThumbPrintHashPref(String actualHostname, String hash){

    Log.d("storeX509ThumbPrintHashPref(isEmpty) = " + !TextUtils.isEmpty(hash)
            +  "profile(isEmpty) = "+!TextUtils.isEmpty(actualHostname));

      if(!TextUtils.isEmpty(actualHostname) && !TextUtils.isEmpty(hash)){
          hashprefs.putString(actualHostname,hash);
          hashprefs.commit();

          hashPrefPermanent.putString(actualHostname,hash);
          hashPrefPermanent.commit();
      }
  }
 

  /**
   * Argument order is thumbprint first, then profile. An empty thumbprint with a profile is cached
   * in memory but not written to either preference set.
   */
  public static void setSessionX509ThumbPrint_SHA256Classic(String thumPrint, String profile){
    Log.d("X509thumbPrint_SHA256(isEmpty) = "
        + !TextUtils.isEmpty(thumPrint) + "profile(isEmpty) = "+!TextUtils.isEmpty(profile));
    sX509thumbPrint_SHA256_CLASSIC = thumPrint;

      if(!TextUtils.isEmpty(profile)) {
          storethumbClassicPrint.put(profile, thumPrint);
          if (!TextUtils.isEmpty(thumPrint)) {
              hashprefs.putString(profile, thumPrint);
              hashprefs.commit();

              hashPrefPermanent.putString(profile, thumPrint);
              hashPrefPermanent.commit();
          }
      }
  }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. Example: 0xAB is -85 as an
     * int; & 0xf0 gives 0xA0, >> 4 gives 10, 'a', and & 0x0f gives 11, 'b', so "ab". A SHA-256
     * digest of 32 bytes yields 64 characters.
     */
    public static String hexify(byte thumbprint[]){
    char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
        'c', 'd', 'e', 'f'};

    StringBuilder buf = new StringBuilder(thumbprint.length * 2);

    for (byte aThumbprint : thumbprint){
      // Masking before shifting keeps the sign bits of a negative byte out of the index.
      buf.append(hexDigits[(aThumbprint & 0xf0) >> 4]);
      buf.append(hexDigits[aThumbprint & 0x0f]);
    }

    return buf.toString();
  }

  public static String getThumbPrintFromCert_SHA256(X509Certificate x509Cert)
            throws NoSuchAlgorithmException, CertificateEncodingException
    {
    	byte [] thumbPtr;
    	
    	MessageDigest md = MessageDigest.getInstance("SHA-256");
    	// Hashes the DER encoding, so the thumbprint covers the whole certificate including its
    	// signature.
    	md.update(x509Cert.getEncoded());
    	thumbPtr = md.digest();
    	String shaPrint = hexify(thumbPtr);

    	return shaPrint;
    }
    
    /**
     * Sets a recently viewed X509 certificate that was untrusted by the SDK
     */
    public static void setUntrustedCert(X509Certificate theUntrustedX509Cert) {
    	debugLog("sCertTrusted = false");
    	// Sets sCertTrusted to false as well, so a caller that stores a certificate here also
    	// marks the session untrusted.
    	sCertTrusted = false;
    	sX509UntrustedCert = theUntrustedX509Cert;
    }

    /**
     * Returns the key managers built from the profile's client certificate,
     * or null if no usable certificate is found.
     * 
     * @return an for KeyManager instance
     *
     * @throws KeyChainException
     */
    public static KeyManager[] getKeyManagers(Profile p) throws KeyChainException {
      // Returns null when the certificate, its chain or its private key is missing. When one is
      // found, p must be a VpnProfile because it is cast; SDP profiles on version 3 get the
      // keystore's client CA certificates added to the chain.
      ClientCertificate clientCertificate = CertUtil.getCertificate(p);
      if((clientCertificate == null) || (clientCertificate.getCertArray() == null) ||(clientCertificate.getPrivateKey() == null)) {
        Log.d("SSLCert Error cert not found ");
        return null;
      } 
      else if (((VpnProfile) p).isSDPProfile() && JunosApplication.getApplication().isSDPVersion3()) {
        KeystoreCertUtil keystoreCertUtil = new KeystoreCertUtil();
        clientCertificate.addCertArray(keystoreCertUtil.getSDPClientCACertsFromKeystore(JunosApplication.getApplication()));
      }
        PrivateKey privkey = clientCertificate.getPrivateKey();
        X509Certificate[] certChain = clientCertificate.getCertArray();
        
        try {
        	String password = p.getCertPassword();
        	char pass[] = null;
        	// An empty or null password leaves pass null, which is passed to the keystore and the
        	// key manager factory unchanged.
        	if(!TextUtils.isEmpty(password))
        	{
        		pass = password.toCharArray();
        	}
            KeyStore ks = null;
            // An empty alias selects a BKS keystore, otherwise PKCS12; either is created empty in
            // memory by load(null, pass).
            if(TextUtils.isEmpty(p.getCertAlias()))
            {
                ks = KeyStore.getInstance("BKS");
            }
            else
            {
                // Support for p12 certificates
                ks = KeyStore.getInstance("PKCS12");
            }
            
            ks.load(null, pass);
            ks.setKeyEntry(p.getCertAlias(), privkey, pass, certChain);
            
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(ks, pass);

            KeyManager [] keyManagers = keyManagerFactory.getKeyManagers();
            return keyManagers;
            
        } catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException e) {
        	Log.d(e.getMessage());
        	return null;
        }
    }

	/**
     * Builds an SSL context with the given key managers and the shared custom trust
     * manager, and returns the shared socket factory.
     * 
     * @param connectionType the connection type used by the certificate checks
     */
	public static MySSLSocketFactory trustUserAllowedHttpsCertificates(KeyManager[] keyManagers,
			byte connectionType) { 
	  	// Sets the connection type before anything else, so a context failure still leaves the new
	  	// type in place; that failure becomes an IllegalStateException carrying only the message.
	  	// With no SDP profile and a factory already cached, the cached one is returned and the
	  	// context just built, with these key managers, is not used.
	  	SSLContext sc;
	  	Log.d("trustUserAllowedHttpsCertificates: connectionType = " + connectionType);
		SSLUtilities.mConnectionType = connectionType;
	  	try {
	  		sc = SSLContext.getInstance(JunosApplication.getApplication().getProtocolForSslContext());
	  		if(customX509TrustManager == null){
	  		    customX509TrustManager = new CustomX509TrustManager(false);
	        }
	  		sc.init(keyManagers, new TrustManager[] {customX509TrustManager}, new SecureRandom());
	  	} catch (GeneralSecurityException e) {
	  		throw new IllegalStateException(e.getMessage());
	  	}
		if(isPztProfilePresent()){
		    Log.d("creating new mysslsocket object for PZT profile");
            mySslSocketFactory = new MySSLSocketFactory(sc);
		}else if (mySslSocketFactory == null) {
			mySslSocketFactory = new MySSLSocketFactory(sc);
		}
        return mySslSocketFactory;
    }

	/**
     * Builds an SSL context with the given key managers and a new custom trust
     * manager, and sets the socket factory on the connection.
     * 
     * @param connectionType the connection type used by the certificate checks
     */
	public static void trustUserAllowedHttpsCertificates(KeyManager[] keyManagers,
			byte connectionType, HttpsURLConnection connection, boolean forceUpdate) { 
	  	// Unlike the other overload, each call builds a new CustomX509TrustManager instead of the
	  	// shared one. forceUpdate rebuilds the cached factory when no SDP profile exists, and the
	  	// result also replaces the factory the other overload returns.
	  	SSLContext sc;
	  	Log.d("trustUserAllowedHttpsCertificates: connectionType = " + connectionType);
		SSLUtilities.mConnectionType = connectionType;
	  	try {
	  		sc = SSLContext.getInstance(JunosApplication.getApplication().getProtocolForSslContext());
	  		sc.init(keyManagers, new TrustManager[] {new CustomX509TrustManager(false)}, new SecureRandom());
	  	} catch (GeneralSecurityException e) {
	  		throw new IllegalStateException(e.getMessage());
	  	}
		if(isPztProfilePresent()){
		    Log.d("creating new mysslsocket object for PZT profile");
            mySslSocketFactory = new MySSLSocketFactory(sc);
		}else if (mySslSocketFactory == null || forceUpdate) {
			mySslSocketFactory = new MySSLSocketFactory(sc);
		}
        connection.setSSLSocketFactory(mySslSocketFactory);
    }

	/**
	 * Returns true at the first profile whose isSDPProfile is true; a null profile list throws.
	 */
	public static boolean isPztProfilePresent() {
	    boolean isPztPresent = false;
        List<VpnProfile> profiles = JunosApplication.getApplication().getProfiles();
        for (Iterator<VpnProfile> iter = profiles.iterator(); iter.hasNext();) {
            VpnProfile profile = iter.next();
            if (profile.isSDPProfile()) {
                isPztPresent = true;
                return isPztPresent;
            }
        }
        return isPztPresent;
    }

    public static void setServerCertTrusted(boolean trusted) {
	    sServerCertTrusted = trusted;
    }
    
    public static void setPerformSessionOperation(boolean isSessionOperation) {
    	sPerformSessionOperation = isSessionOperation;
    }
 
    public static boolean isPerformSessionOperation() {
    	return sPerformSessionOperation;
    }
    
    /**
     * Only stored, returned and reset here; nothing in this class reads it for verification.
     */
    public static void setHNUrl(String urlName){
    	sHostNameNVerifyUrl = urlName;
    }
    
    public static String getHNUrl(){
    	return sHostNameNVerifyUrl;
    }
    
    public static void resetHostNameVerifyUrl(){
    	sHostNameNVerifyUrl = "";
    }
    
    public static String getSNIHost() {
		return sSNIHost;
	}

	public static void setSNIHost(String sniHost) {
		SSLUtilities.sSNIHost = sniHost;
	}

	/**
	 * Returns true if the chain is trusted by the SDP server CA trust manager
	 * or by the system trust manager.
	 */
	public static boolean isTrustedCert(X509Certificate[] x509Cert,
			String authType) throws NoSuchAlgorithmException, CertificateException {
		// The SDP server CA trust manager is tried first, then the system one; the first to accept
		// wins. Rejections and IllegalStateException are swallowed, and when none accepts,
		// setUntrustedCert records the leaf and false is returned.
		List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
		KeystoreCertUtil ksCertUtil = new KeystoreCertUtil();
		trustManagers.add(ksCertUtil.getSDPServerCACertsTrustManager(JunosApplication.getContext()));

		X509TrustManager systemTrustmanager = systemDefaultTrustManager();
		if (systemTrustmanager!=null) {
			trustManagers.add(systemTrustmanager);
		}
        
		for (X509TrustManager tm:trustManagers) {
			try {
				tm.checkServerTrusted(x509Cert, authType);
                debugLog("TrustManager checkServerTrusted.sCertTrusted = true");
				return true;
			} catch (CertificateException e) {
                debugLog("TrustManager checkServerTrusted.sCertTrusted = false");
			}
			catch (IllegalStateException e) {
			    e.printStackTrace();
			}
		}
		
		setUntrustedCert(x509Cert[0]);
		Log.d("isTrustedCert failed");
		return false;
	}

	/**
	 * Returns true if the chain is trusted by the classic trust manager
	 * (if available) or by the system trust manager.
	 */

	private static boolean isTrustedCertForClassic(
			X509Certificate[] x509Cert, String authType)
			throws NoSuchAlgorithmException, CertificateException {
		
		List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

    //Classic - We can add Classic client certificate and CA certificate, So we will add up the custom trustmanger.
    KeystoreCertUtil ksCertUtil = new KeystoreCertUtil();
    // Added only when non-null, so with no classic trust manager only the system trust manager
    // decides.
    X509TrustManager classicTm = ksCertUtil.getClassicTrustManager(JunosApplication.getContext());
    if (classicTm != null) {
      trustManagers.add(classicTm);
    }
		X509TrustManager systemTrustmanager = systemDefaultTrustManager();
		if (systemTrustmanager != null) {
			trustManagers.add(systemTrustmanager);
		}
		for (X509TrustManager tm : trustManagers) {
			try {
				tm.checkServerTrusted(x509Cert, authType);
				debugLog("TrustManager checkServerTrusted.sCertTrusted = true");
				return true;
			} catch (CertificateException e) {
				debugLog("TrustManager checkServerTrusted.sCertTrusted = false");
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		// Same outcome as isTrustedCert on failure: sCertTrusted becomes false and the leaf is
		// stored as untrusted.
		setUntrustedCert(x509Cert[0]);
		Log.d("isTrustedCert failed");
		return false;
		
	}
	
	/**
	 * Returns default system TrustManager (if available).
	 */
	public static X509TrustManager getSystemX509TrustManager() {
		// Initializing with a null KeyStore selects the platform's default trusted CAs; an empty
		// default algorithm or a caught exception yields null.
		X509TrustManager sysTM = null;
		try {
			final String algo = TrustManagerFactory.getDefaultAlgorithm();
			if (!TextUtils.isEmpty(algo)) {
				javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.
					TrustManagerFactory.getInstance(algo);
				tmf.init((KeyStore)null);
				sysTM = ((X509TrustManager)(tmf.getTrustManagers())[0]);
			}
		} catch (NoSuchAlgorithmException | KeyStoreException | IllegalStateException e) {
			Log.d(e.getMessage());
		}
		return sysTM;
	}
	
	/**
	 * Built anew on every call; the first trust manager is cast to X509TrustManager, and any
	 * GeneralSecurityException yields null.
	 */
	private static X509TrustManager systemDefaultTrustManager() {
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			return (X509TrustManager) trustManagers[0];
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			Log.d("systemDefaultTrustManager returning null");
			return null;
		}
	}

	/**
	 * As a compile-time constant it is already initialized when the methods declared above it run.
	 */
	private static final String SSL_TAG = "SSLCert";

	/**
	 * Resets nothing; session state is cleared by clearSessionCert, clearOnboardingSessionCert and
	 * ignoreAndClearGatewayHash.
	 */
	public static void clear() {}
	
}
