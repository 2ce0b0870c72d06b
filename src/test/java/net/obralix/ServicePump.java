package net.obralix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app's services for the intents they were sent, as the system would, and its main looper. */
public final class ServicePump {
    private final Application app;
    /**
     * There is one controller per service class, created once. Later intents reach the same
     * instance, as they would reach a running service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public ServicePump(Application app) {
        this.app = app;
    }

    /** Pumps up to {@code rounds} times until done; tells whether it is. */
    public boolean until(BooleanSupplier done, int rounds) throws Exception {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Intent sent;
            while ((sent = shadowOf(app).getNextStartedService()) != null) {
                String cls = sent.getComponent().getClassName();
                ServiceController<? extends Service> sc = services.get(cls);
                if (sc == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(cls);
                    sc = Robolectric.buildService(type, sent).create();
                    services.put(cls, sc);
                }
                // The start id is the round number, so intents drained in the same round share it.
                sc.withIntent(sent).startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives the services' background threads time to post back before the next
            // round.
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
