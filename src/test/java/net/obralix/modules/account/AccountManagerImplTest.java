package net.obralix.modules.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import net.obralix.infra.Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The workspace's Google account step: the account manager module adds the account or finds it there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountManagerImplTest {

    @Test
    public void existingAccountIsReportedAndMissingOneNeedsTheAuthenticator() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("Jdoe@Corp.example", "com.google"));
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        IAccountManager accounts = register(app, events);

        accounts.createAccount(new IAccountManager.CreateAccountMsg("jdoe@corp.example"));
        awaitEvents(events, 1);
        // No Google authenticator on this device: adding a new account fails.
        accounts.createAccount(new IAccountManager.CreateAccountMsg("new.user@corp.example"));
        awaitEvents(events, 2);
        assertEquals(List.of("exists", "failed"), events);
    }

    @Test
    @Config(instrumentedPackages = "net.obralix.modules.account") // a registry of its own
    public void accountNeedingSignInIsCreatedOnlyOnceAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the authenticator answers with its sign-in screen
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        IAccountManager accounts = register(app, events);

        accounts.createAccount(new IAccountManager.CreateAccountMsg("new.user@corp.example"));
        awaitEvents(events, 1);
        assertEquals(List.of(), events);
        // the user signs in: the authenticator adds the account
        shadowOf(AccountManager.get(app)).addAccount(new Account("new.user@corp.example", "com.google"));
        awaitEvents(events, 1);
        assertEquals(List.of("created"), events);
    }

    private IAccountManager register(Application app, List<String> events) {
        Module.registerPojoModule(new AccountManagerImpl(app), IAccountManager.class, IAccountManager.AccountListener.class);
        return Module.getProxy(this, IAccountManager.class, new IAccountManager.AccountListener() {
            public void onAccountCreated() { events.add("created"); }
            public void onAccountAlreadyExists() { events.add("exists"); }
            public void onAccountCreationFailed() { events.add("failed"); }
        });
    }

    private static void awaitEvents(List<String> events, int n) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
