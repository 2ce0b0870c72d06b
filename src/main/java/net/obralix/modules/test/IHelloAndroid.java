/*
 * Declares a module with one request, sendHello, and a Client callback, onHello, both carrying a
 * HelloMsg that wraps one string value.
 */
package net.obralix.modules.test;

import com.dorbeno.api.Msg;

import net.obralix.infra.IClient;
import net.obralix.infra.IModule;

public interface IHelloAndroid extends IModule {

    static class HelloMsg extends Msg {
        public String value;

        public HelloMsg(String value) {
            this.value = value;
        }

        /**
         * The no-argument constructor leaves value null.
         */
        public HelloMsg() {
        }
    }

    void sendHello(HelloMsg msg);

    interface Client extends IClient {
        void onHello(IHelloAndroid.HelloMsg msg);
    }
}
