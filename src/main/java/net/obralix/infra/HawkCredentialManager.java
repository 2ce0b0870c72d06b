/*
 * Holds Hawk credentials: an id, a secret, and expiry and renewal times in epoch seconds. It loads
 * and saves them under four Prefs keys and builds a HawkClient that signs authorization headers
 * with SHA-256. The usual order is readParameters followed by generateCredentials, or
 * regenerateCredentials, which builds the client itself, and then getAuthorizationHeader.
 * areCredentialsValid compares the stored times with now, and handleDebugPolicy can set earlier
 * debug renewal and expiry times.
 */
package net.obralix.infra;

import com.wealdtech.hawk.HawkClient;
import com.wealdtech.hawk.HawkCredentials;

import java.net.URI;
import java.util.Properties;

import net.obralix.modules.proto.CredentialsInfo;
import net.obralix.modules.system.Prefs;

import org.slf4j.Logger;

public class HawkCredentialManager {
  private static Logger logger = PSUtils.getClassLogger();
  public String mHawkId;
  public String mHawkSecret;
  public long mHawkExpires;
  public long mHawkRenewal;
  private HawkClient hawkClient;
  /**
   * Debug overrides start at Integer.MAX_VALUE so that Math.min leaves the real times in control
   * until handleDebugPolicy sets them.
   */
  private long mHawkRenewDebug = Integer.MAX_VALUE;
  private long mHawkExpiresDebug = Integer.MAX_VALUE;
  private String mLastDebugHawkProp;

  public String getHawkId() {
    return mHawkId;
  }

  public String getHawkSecret() {
    return mHawkSecret;
  }

  public long getHawkRenewal() {
    return mHawkRenewal;
  }

  /**
   * Builds a client only when both the id and the secret are present; otherwise any earlier
   * hawkClient stays in use.
   */
  public void generateCredentials() {
    if (mHawkSecret != null && mHawkId != null) {
      logger.debug("generating HAWK creds with id {}", mHawkId);
      HawkCredentials credentials = new HawkCredentials.Builder()
          .keyId(mHawkId)
          .key(mHawkSecret)
          .algorithm(HawkCredentials.Algorithm.SHA256)
          .build();
      hawkClient = new HawkClient.Builder().credentials(credentials).build();
    }
  }

  /**
   * Returns null until generateCredentials has built a client. Every argument after the URI and
   * method is passed as null.
   */
  public String getAuthorizationHeader(URI uri, String method) {
    String authHeader = null;
    if (hawkClient != null)
      authHeader = hawkClient.generateAuthorizationHeader(uri, method, null, null, null, null);
    return authHeader;
  }

  /**
   * A missing key leaves its field unchanged. Long.valueOf throws NumberFormatException on a
   * stored value that is not numeric.
   */
  public void readParameters(Prefs mPrefs) {
    if (mPrefs == null)
      return;
    mHawkId = mPrefs.getString("proto.hawk.id", null);
    mHawkSecret = mPrefs.getString("proto.hawk.secret", null);
    String hawkExpires = mPrefs.getString("proto.hawk.expires", null);
    if (hawkExpires != null) {
      mHawkExpires = Long.valueOf(hawkExpires);
    }
    String hawkRenewal = mPrefs.getString("proto.hawk.renew", null);
    if (hawkRenewal != null) {
      mHawkRenewal = Long.valueOf(hawkRenewal);
    }
  }

  /**
   * Example: with renew 1200 and expires 1600, now 1000 gives true, now 1300 gives false (renewal
   * due) and now 1600 gives false (expired). With expires never set (0), any current time counts
   * as expired. The secret is replaced only when a debug expiry is active.
   */
  public boolean areCredentialsValid() {
    long now = System.currentTimeMillis() / 1000;
    long expires = Math.min(mHawkExpiresDebug, mHawkExpires);
    long renew = Math.min(mHawkRenewDebug, mHawkRenewal);
    logger.debug("areCredentialsValid renew:{} expires:{}", (renew - now), (expires - now));
    boolean okay = true;
    if (now >= expires) {
      okay = false;
      if (mHawkExpiresDebug != Integer.MAX_VALUE) {
        // set dummy value that will fail to regenerate hawk
        mHawkSecret = "EXPIRED";
        generateCredentials();
      }
    } else if (now >= renew && now < expires) {
      okay = false;
    }
    logger.debug("ProtocolImpl::areCredentialsValid - {}", okay);
    return okay;
  }

  /**
   * Stores the times as decimal strings under the same keys readParameters reads, so the
   * credentials survive a restart. mPrefs must not be null here.
   */
  public void regenerateCredentials(CredentialsInfo credentialsInfo, Prefs mPrefs) {
    logger.debug("regenerateCredentials {}", credentialsInfo);
    mHawkId = credentialsInfo.id;
    mHawkSecret = credentialsInfo.secret;
    mHawkExpires = credentialsInfo.expires;
    mHawkRenewal = credentialsInfo.renew;
    generateCredentials();
    mPrefs.putString("proto.hawk.id", mHawkId);
    mPrefs.putString("proto.hawk.secret", mHawkSecret);
    mPrefs.putString("proto.hawk.expires", String.valueOf(mHawkExpires));
    mPrefs.putString("proto.hawk.renew", String.valueOf(mHawkRenewal));
  }

  /**
   * Example: hawk="60,300" at now=1000 sets renewal to 1060 and expiry to 1300. A value without a
   * comma sets only renewal. When parsing fails, mLastDebugHawkProp stays unchanged, so the same
   * value is parsed again on the next call.
   */
  public void handleDebugPolicy(Properties props) {
    if (props.isEmpty())
      return;
    String hawkProp = props.getProperty("hawk");
    mHawkRenewDebug = Integer.MAX_VALUE;
    mHawkExpiresDebug = Integer.MAX_VALUE;
    if (hawkProp == null || hawkProp.equals(mLastDebugHawkProp)) {
      return;
    }
    try {
      // renew,expires in second from now
      String[] a = hawkProp.split(",", 2);
      long now = System.currentTimeMillis() / 1000;
      mHawkRenewDebug = Integer.parseInt(a[0]) + now;
      if (a.length > 1)
        mHawkExpiresDebug = Integer.parseInt(a[1]) + now;
      mLastDebugHawkProp = hawkProp;
      logger.debug("debug hawk renew:{} expires:{}", (mHawkRenewDebug - now), (mHawkExpiresDebug - now));
    } catch (Exception e) {
      logger.warn("failed to parse debug prop: {}: {}", hawkProp, e);
    }
  }


  /**
   * -1 is earlier than any current time, so the next areCredentialsValid returns false. The change
   * is not written to Prefs.
   */
  public void forceRenewCredentials() {
    mHawkRenewal = -1;
  }

  /**
   * Does nothing until generateCredentials has built a client.
   */
  public void setServerDate(long time) {
    if (hawkClient != null)
      hawkClient.setServerDate(time);
  }


}
