package net.obralix.modules.test;

import net.obralix.infra.IClient;
import net.obralix.infra.IModule;

/**
 * Self-test module of the module registry: a message answered with a response through the client.
 */
public interface IReceiver extends IModule {
    void sendMsg(TestMsg msg);

    interface Client extends IClient {
        /**
         * Called with the response to a message passed to sendMsg.
         */
        void onResponse(TestMsg msg);
    }
}
