package net.obralix.modules.safetynet;

import net.obralix.infra.BaseModuleImpl;

/**
 * Fake SafetyNet implementation for tests; always reports the device as not rooted.
 */
public class MockSafetyNet extends BaseModuleImpl<ISafetynet.Client> implements ISafetynet {
    /**
     * Reports synchronously from within startCheck, with no network calls.
     */
    public void startCheck(){
        ISafetynet.SafetyNetStateChangeMsg msg = new ISafetynet.SafetyNetStateChangeMsg(ISafetynet.State.DeviceNotRooted) ;
        getClient().onDeviceRootAccessChange(msg);
    }

}
