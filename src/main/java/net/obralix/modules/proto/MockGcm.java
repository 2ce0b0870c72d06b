package net.obralix.modules.proto;

import net.obralix.infra.BaseModuleImpl;
import net.obralix.infra.PSUtils;

public class MockGcm extends BaseModuleImpl<IGcmNotifications.Client> implements IGcmNotifications {

    @Override
    public void init() {
        PSUtils.sleep(100);
        getClient().onRegistered(new GcmRegisteredMsg("gcmid"));
    }
}
