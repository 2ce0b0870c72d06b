package net.obralix.infra;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** Plays the Crashlytics backend, which needs Play services and Google's servers: keeps the exceptions recorded. */
@Implements(FirebaseCrashlytics.class)
public class ShadowFirebaseCrashlytics {
    /**
     * Kept in call order. Nothing here clears it, so it holds everything recorded in the sandbox.
     */
    static final List<Throwable> RECORDED = new ArrayList<>();
    private static FirebaseCrashlytics instance;

    @Implementation
    protected static synchronized FirebaseCrashlytics getInstance() {
        // newInstanceOf skips the real constructor; one instance keeps one shadow answering.
        if (instance == null) instance = Shadow.newInstanceOf(FirebaseCrashlytics.class);
        return instance;
    }

    @Implementation
    protected void recordException(Throwable t) {
        RECORDED.add(t);
    }

    @Implementation
    protected void log(String msg) {
    }
}
