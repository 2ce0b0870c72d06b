package net.obralix.modules.test;

import com.dorbeno.api.Msg;

import net.obralix.infra.IClient;
import net.obralix.infra.IModule;

/**
 * Self-test module of the module registry: a hello request answered through the client, now or
 * after a delay in milliseconds.
 */
public interface IHello extends IModule {
    static class HelloMsg extends Msg {
        public String value;

        public HelloMsg(String value) {
            this.value = value;
        }

        public HelloMsg() {
        }
    }

    void sendHello(HelloMsg msg);

    void sendLater(HelloMsg msg, int delay);

    interface Client extends IClient {
        /**
         * Called with the answer to sendHello, or to sendLater once its delay has passed.
         */
        void onHello(HelloMsg msg);
    }
}
