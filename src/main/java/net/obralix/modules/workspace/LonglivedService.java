package net.obralix.modules.workspace;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the workspace process running on releases before Android O (WorkspaceImpl starts it there):
 * a started service that the system restarts when it kills it, and that nothing binds to.
 */
public class LonglivedService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after killing it, calling this again
        // with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused.
        return null;
    }
}
