/*
 * Holds Hawk request-signing credentials: an id and secret that build a SHA256 HawkClient used by
 * sign, plus renew and expiry times in seconds since the epoch. Credentials are loaded from and
 * saved to Preferences under proto.hawk keys. areCredentialsValid compares the current time with
 * those times, which debug properties can shorten.
 */
package net.obralix.infra;

import android.text.TextUtils;

import java.net.URI;
import java.util.Properties;

import net.obralix.modules.proto.CredentialsInfo;
import net.obralix.modules.system.Preferences;

public class HawkCredentials {
  private static org.slf4j.Logger logger = CommonUtils.getCallerLogger();
  public String hawkId;
  public String hawkSecret;
  public long expiresAt;
  public long renewAt;
  /**
   * Integer.MAX_VALUE marks no debug override; areCredentialsValid takes the minimum with the real
   * time, so the real value then applies.
   */
  private long debugRenewAt = Integer.MAX_VALUE;
  private long debugExpiresAt = Integer.MAX_VALUE;
  private com.wealdtech.hawk.HawkClient hawkClient;
  private String lastDebugProperty;

  public String sign(URI uri, String method) {
    // Returns null until rebuildHawkClient has built a client, which needs both id and secret.
    if (hawkClient == null) {
      return null;
    }

    return hawkClient.generateAuthorizationHeader(uri, method, null, null,
        null, null);
  }

  public void expireNow() {
    // A renew time of -1 is always in the past, so areCredentialsValid returns false until new
    // credentials are stored.
    renewAt = -1;
  }

  public void rebuildHawkClient() {
    if (hawkSecret != null && hawkId != null) {
      logger.debug("generating HAWK creds with id {}", hawkId);
      com.wealdtech.hawk.HawkCredentials.Builder builder = new com.wealdtech.hawk.HawkCredentials.Builder();
      builder.keyId(hawkId);
      builder.key(hawkSecret);
      builder.algorithm(com.wealdtech.hawk.HawkCredentials.Algorithm.SHA256);
      com.wealdtech.hawk.HawkCredentials creds = builder.build();
      com.wealdtech.hawk.HawkClient.Builder cbuilder =
        new com.wealdtech.hawk.HawkClient.Builder();
      cbuilder.credentials(creds);
      hawkClient = cbuilder.build();

    }
  }


  public String getHawkId() {
    return hawkId;
  }

  public String getHawkSecret() {
    return hawkSecret;
  }

  public void loadCredentials(Preferences prefs) {
    // Missing time keys keep the current values, and malformed numbers throw
    // NumberFormatException. No client is built here, so callers must call rebuildHawkClient
    // before sign.
    if (prefs != null) {
      this.hawkId = prefs.getString("proto.hawk.id", null);
      this.hawkSecret = prefs.getString("proto.hawk.secret", null);
      String expiresStr = prefs.getString("proto.hawk.expires", null);
      if (expiresStr != null) {
        this.expiresAt = Long.valueOf(expiresStr);
      }
      expiresStr = prefs.getString("proto.hawk.renew", null);
      if (expiresStr != null) {
        this.renewAt = Long.valueOf(expiresStr);
      }
    }

  }

  public boolean areCredentialsValid() {
    long now = System.currentTimeMillis() / 1000;
    // For example, renewAt at now+100 and expiresAt at now+500 give true; 150 s later the renew
    // time has passed and the result is false, though the credentials have not expired.
    long expires = Math.min(debugExpiresAt, expiresAt);
    long start = Math.min(debugRenewAt, renewAt);
    logger.debug("areCredentialsValid renew:{} expires:{}",
             start - now,
             expires - now);
    boolean isValid = false;
    if (now >= expires) {
      // Once a debug expiry has passed, the secret is replaced and the client rebuilt, so later
      // signatures use the replaced secret.
      if (debugExpiresAt != Integer.MAX_VALUE) {
        hawkSecret = "EXPIRED";
        rebuildHawkClient();
      }
    } else if (now >= start) {
      isValid = false;
    } else {
      isValid = true;
    }
    logger.debug("ProtocolImpl::areCredentialsValid - {}", isValid);
    return isValid;
  }

  public void regenerateCredentials(CredentialsInfo creds,
                                    Preferences prefs) {
    logger.debug("regenerateCredentials {}", creds);
    // Requires a non-empty id and a non-null secret, otherwise nothing changes; prefs must be
    // non-null when they are.
    if (!TextUtils.isEmpty(creds.id) && creds.secret != null) {
      this.hawkId = creds.id;
      this.hawkSecret = creds.secret;
      this.expiresAt = creds.expires;
      this.renewAt = creds.renew;
      rebuildHawkClient();

      prefs.putString("proto.hawk.id", this.hawkId);
      prefs.putString("proto.hawk.secret", this.hawkSecret);
      prefs.putString("proto.hawk.expires", String.valueOf(this.expiresAt));
      prefs.putString("proto.hawk.renew", String.valueOf(this.renewAt));
    }
  }

  public void applyDebugProperties(Properties debugProps) {
    if (!debugProps.isEmpty()) {
      String debugPropValue = debugProps.getProperty("hawk");
      // Every call with non-empty properties first clears both overrides, and a value equal to the
      // last applied one is not parsed again.
      debugRenewAt = Integer.MAX_VALUE;
      debugExpiresAt = Integer.MAX_VALUE;
      if (debugPropValue != null && !debugPropValue.equals(lastDebugProperty)) {
        try {
          // The value is the renew delay in seconds, optionally followed by a comma and the expiry
          // delay, both counted from now. For example, "60,120" sets renew 60 s and expiry 120 s
          // ahead, while "60" sets only renew.
          String[] fields = debugPropValue.split(",", 2);
          long now = System.currentTimeMillis() / 1000;
          debugRenewAt = now + Integer.parseInt(fields[0]);
          if (fields.length > 1) {
            debugExpiresAt = now + Integer.parseInt(fields[1]);
          }
          lastDebugProperty = debugPropValue;
          logger.debug("debug hawk renew:{} expires:{}",
                   debugRenewAt - now,
                   debugExpiresAt - now);
        } catch (Exception e) {
          // A parse failure leaves lastDebugProperty unchanged, so the same value is tried again
          // on the next call.
          logger.warn("failed to parse debug prop: {}: {}",
                   debugPropValue,
                   e);
        }
      }
    }
  }

  public void setTimeOffset(long offset) {
    if (hawkClient != null) {
      hawkClient.setServerDate(offset);
    }

  }
}
