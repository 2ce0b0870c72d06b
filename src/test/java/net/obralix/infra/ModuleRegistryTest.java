package net.obralix.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import net.obralix.modules.workspace.IWorkspace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModuleRegistryTest {
    public interface Greeter extends ModuleApi {
        void greet(String name);

        interface Listener extends ClientInterface {
            void onGreeted(String text);
        }
    }

    public static class GreeterModule extends BaseModule<Greeter.Listener> implements Greeter {
        final CountDownLatch called = new CountDownLatch(1);
        volatile String thread;

        @Override
        public void greet(String name) {
            thread = Thread.currentThread().getName();
            getClient().onGreeted("hello " + name);
            called.countDown();
        }
    }

    @Test
    public void aRegisteredModuleAnswersThroughItsProxyOnItsOwnThread() throws Exception {
        GreeterModule module = new GreeterModule();
        ModuleRegistry.registerPojoModule(module, Greeter.class, Greeter.Listener.class);
        List<String> heard = new ArrayList<>();
        Greeter.Listener listener = heard::add;
        Greeter proxy = ModuleRegistry.getProxy(this, Greeter.class, listener);
        assertSame(proxy, ModuleRegistry.getProxy(this, Greeter.class, null));

        proxy.greet("Ann");
        assertTrue(module.called.await(5, TimeUnit.SECONDS));
        assertTrue(module.thread, !module.thread.equals(Thread.currentThread().getName()));
        // the caller has a looper, so its events arrive on the main thread
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("hello Ann"), heard);
    }

    public interface Missing extends ModuleApi {
    }

    public interface Echo extends ModuleApi {
    }

    public static class EchoModule extends BaseModule<ClientInterface> implements Echo {
    }

    @Test
    public void lookupOfAnUnregisteredModuleAndASecondRegistrationAreRefused() {
        try {
            ModuleRegistry.getProxy(this, Missing.class, null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("No module"));
        }
        try {
            ModuleRegistry.registerPojoModule(new EchoModule(), Echo.class, ClientInterface.class);
            ModuleRegistry.registerPojoModule(new EchoModule(), Echo.class, ClientInterface.class);
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("re-register"));
        }
    }

    static class WorkspaceListener implements IWorkspace.Client {
        @Override public void onStateChanged(IWorkspace.DpcStateMsg msg) { }
        @Override public void onDpcError(IWorkspace.DpcErrorMsg msg) { }
    }

    @Test
    public void clientsOfOneClassUnregisterFromTheirOwnServiceProxies() {
        Application app = RuntimeEnvironment.getApplication();
        ModuleRegistry.registerAndroidComponents(app);
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // two screens of one base class, each with its own proxy of the workspace service
        WorkspaceListener first = new WorkspaceListener();
        WorkspaceListener second = new WorkspaceListener();
        ModuleRegistry.getProxy(new Object(), IWorkspace.class, first);
        ModuleRegistry.getProxy(new Object(), IWorkspace.class, second);
        ModuleRegistry.unregisterClient(second);
        ModuleRegistry.unregisterClient(first);
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }
}
