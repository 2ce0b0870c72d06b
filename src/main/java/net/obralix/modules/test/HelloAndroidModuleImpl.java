/*
 * Answers each sendHello by calling the client's onHello with a new HelloMsg whose value is the
 * incoming value with "hello, " put in front.
 */
package net.obralix.modules.test;

import net.obralix.infra.BaseModuleImpl;

public class HelloAndroidModuleImpl extends BaseModuleImpl<IHelloAndroid.Client> implements IHelloAndroid {
    @Override
    public void sendHello(IHelloAndroid.HelloMsg msg) {
        getClient().onHello(new IHelloAndroid.HelloMsg("hello, " + msg.value));
    }

}
