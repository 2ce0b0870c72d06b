/*
 * Replies to each sendMsg with a TestMsg that has "reply to " put in front of the value, after
 * signalling the shared static Starter so waiters learn a message arrived.
 */
package net.obralix.modules.test;

import net.obralix.infra.BaseModuleImpl;

public class ReceiverImpl extends BaseModuleImpl<IReceiver.Client> implements IReceiver {
    public static Starter starter = new Starter();

    @Override
    public void sendMsg(TestMsg msg) {
        starter.start(true);
        getClient().onResponse(new TestMsg("reply to " + msg.value));
    }

}
