package net.obralix.fcm;

import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** Plays Google's instance-id service, which needs Play services and Google's servers: hands out the token set here. */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    /**
     * Volatile: set on the test thread, read on the app's worker threads. Null means no token.
     */
    public static volatile String token;
    private static FirebaseInstanceId instance;

    @Implementation
    protected static synchronized FirebaseInstanceId getInstance() {
        // newInstanceOf skips the real constructor; the single instance keeps one shadow
        // answering.
        if (instance == null) instance = Shadow.newInstanceOf(FirebaseInstanceId.class);
        return instance;
    }

    @Implementation
    protected String getToken(String senderId, String scope) {
        return token;
    }

    @Implementation
    protected void deleteToken(String senderId, String scope) {
        // Any delete clears the token, whatever the sender or scope.
        token = null;
    }
}
