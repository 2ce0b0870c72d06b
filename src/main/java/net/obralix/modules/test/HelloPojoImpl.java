/*
 * Extends HelloImpl so that sendHello also signals a shared static Starter before replying, which
 * lets a waiting thread see that a call arrived. sendLater runs sendHello on a new thread after a
 * delay.
 */
package net.obralix.modules.test;

import net.obralix.infra.PSUtils;

import org.slf4j.Logger;

public class HelloPojoImpl extends HelloImpl implements IHelloPojo {
    public static Starter starter = new Starter();
    Logger logger = PSUtils.getClassLogger();

    @Override
    public void sendHello(IHello.HelloMsg msg) {
        logger.debug("sendHello(" + msg + ")");
        // The signal comes before the reply, so waitForStart on this starter returns once any
        // sendHello has begun replying.
        starter.start(true);
        getClient().onHello(new IHello.HelloMsg("hello, " + msg.value));
    }

    @Override
    public void sendLater(final IHello.HelloMsg msg, final int delay) {
        new Thread() {
            public void run() {
                // The caller of sendLater returns at once, while this thread sleeps for delay
                // before replying.
                PSUtils.sleep(delay);
                sendHello(msg);
            }
        }.start();
    }

}
