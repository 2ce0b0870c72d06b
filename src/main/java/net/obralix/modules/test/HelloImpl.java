/*
 * Logs each sendHello request and replies to the client through onHello with "hello, " put in
 * front of the received value; sendLater is not supported.
 */
package net.obralix.modules.test;

import net.obralix.infra.BaseModuleImpl;
import net.obralix.infra.PSUtils;

import org.slf4j.Logger;

public class HelloImpl extends BaseModuleImpl<IHello.Client> implements IHello {
    Logger logger = PSUtils.getClassLogger();

    @Override
    public void sendHello(IHello.HelloMsg msg) {
        logger.debug("sendHello({})", msg);
        getClient().onHello(new IHello.HelloMsg("hello, " + msg.value));
    }

    @Override
    public void sendLater(IHello.HelloMsg msg, int value) {
        // Any call throws NoSuchMethodError; HelloPojoImpl overrides this method with a delayed
        // version.
        throw new NoSuchMethodError("not implemented..");
    }

}
