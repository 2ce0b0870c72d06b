package net.obralix.modules.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import net.obralix.infra.Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The module registry's self-test modules: registered instances answer through the proxies a
 * caller gets, on the caller's main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModuleSelfTest {

    @Test
    public void helloAndReceiverAnswerThroughTheirProxies() throws Exception {
        Module.registerPojoModule(new HelloPojoImpl(), IHello.class, IHello.Client.class);
        Module.registerPojoModule(new ReceiverImpl(), IReceiver.class, IReceiver.Client.class);
        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        // Replies arrive on the main looper while other threads may also touch the list, so it is
        // synchronized.
        IHello hello = Module.getProxy(this, IHello.class, (IHello.Client) msg -> replies.add(msg.value));
        IReceiver receiver = Module.getProxy(this, IReceiver.class, (IReceiver.Client) msg -> replies.add(msg.value));

        hello.sendLater(new IHello.HelloMsg("world"), 10);
        // Each module's start is awaited for up to 3000 ms before the next call.
        HelloPojoImpl.starter.waitForStart(3000);
        receiver.sendMsg(new TestMsg("ping"));
        ReceiverImpl.starter.waitForStart(3000);
        // This waits up to 100 rounds of 20 ms, about two seconds, for both replies; they are
        // sorted afterwards because arrival order is not fixed.
        for (int i = 0; i < 100 && replies.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Collections.sort(replies);
        assertEquals(List.of("hello, world", "reply to ping"), replies);
    }
}
