/*
 * On init, pauses and then reports a fixed registration id to the client listener.
 */
package net.obralix.modules.proto;

import net.obralix.infra.BaseModule;
import net.obralix.infra.PSUtils;

public class MockGcm extends BaseModule<IGcmNotifications.GcmListener> implements IGcmNotifications {

    @Override
    public void init() {
        PSUtils.sleep(100);
        getClient().onRegistered(new GcmRegisteredMsg("gcmid"));
    }
}
