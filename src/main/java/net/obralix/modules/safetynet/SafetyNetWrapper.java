package net.obralix.modules.safetynet;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * Asks Google Play services for a SafetyNet attestation (a JWS) over the server's nonce and hands
 * the result to the listener. The attestation client is not part of this build, so only the Play
 * services check runs: getJws returns false (nothing started, no listener call) when Play services
 * are missing, and otherwise reports the missing attestation client to the listener as a failure.
 */
public class SafetyNetWrapper {
    /**
     * When getJws returns true, onFailure has already been called once, on the caller's thread,
     * before the return.
     */
    public interface Listener {
        void onSuccess(String jws);

        void onFailure(Exception e);
    }

    public boolean getJws(Context context, byte[] nonce, Listener listener) {
        int status = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
        // A null nonce is treated like missing Play services: getJws returns false and the
        // listener is not called.
        if (status != ConnectionResult.SUCCESS || nonce == null) {
            return false;
        }
        listener.onFailure(new AttestationFailedException(ConnectionResult.API_UNAVAILABLE,
                "SafetyNet attestation client unavailable"));
        return true;
    }
}
