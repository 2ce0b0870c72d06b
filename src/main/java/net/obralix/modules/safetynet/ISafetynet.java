/*
 * Contract for a module that runs a root check and reports its result to the client as a
 * state-change message holding one of two states.
 */
package net.obralix.modules.safetynet;

import com.dorbeno.api.Msg;

import net.obralix.infra.IClient;
import net.obralix.infra.IModule;

public interface ISafetynet extends IModule {
    void startCheck();
    public static String SAFETYNET_STATE = "safetynetState";

    static enum State {
        DeviceRooted,
        DeviceNotRooted
    }

    /**
     * Client events
     */
    interface Client extends IClient {
        void onDeviceRootAccessChange(SafetyNetStateChangeMsg msg);
    }

    class SafetyNetStateChangeMsg extends Msg {
       public State state;
        /**
         * The no-argument form leaves state null.
         */
        public SafetyNetStateChangeMsg() {}
        public SafetyNetStateChangeMsg(State state) {
            this.state=state;
        }
    }
}
