/*
 * Module API with init and a listener. The listener's callbacks report a successful registration
 * with its id in GcmRegisteredMsg, or a failure. They also signal profile or device wipe, lock,
 * log sending, policy change and GPS location update.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

import net.obralix.infra.ClientInterface;
import net.obralix.infra.ModuleApi;

public interface IGcmNotifications extends ModuleApi
{
    static class GcmRegisteredMsg extends Msg
    {
        public String gcm_id;

        public GcmRegisteredMsg() {
        }
        
        public GcmRegisteredMsg(String gcmId) {
            this.gcm_id = gcmId;
        }
    }
    
    public interface GcmListener extends ClientInterface
    {
        void onRegistered(GcmRegisteredMsg msg);

        void onRegistrationFailed();

        void onProfileWipe();

        void onDeviceWipe();

        void onLock();

        void onSendLogs();

        void onPolicyChanged();

        void onGPSLocationUpdate();
    }

    public void init();
}
