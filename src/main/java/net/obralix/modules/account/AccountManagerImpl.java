package net.obralix.modules.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.obralix.infra.BaseModuleImpl;
import net.obralix.infra.PSUtils;

import org.slf4j.Logger;

/**
 * Adds the Google account through the system account manager. An account of that name already on
 * the device is reported as existing; when the authenticator needs the user (a sign-in screen), that
 * screen is started and the account counts as created once the authenticator has added it.
 */
public class AccountManagerImpl extends BaseModuleImpl<IAccountManager.AccountListener> implements IAccountManager {
    static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private final Logger logger = PSUtils.getClassLogger();
    private final Context context;

    public AccountManagerImpl(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void createAccount(CreateAccountMsg msg) {
        final AccountManager accountManager = AccountManager.get(context);
        final String name = msg.accountid;
        for (Account a : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (a.name.equalsIgnoreCase(name)) {
                logger.debug("account {} already exists", name);
                getClient().onAccountAlreadyExists();
                return;
            }
        }
        Bundle options = new Bundle();
        options.putString(AccountManager.KEY_ACCOUNT_NAME, name);
        accountManager.addAccount(GOOGLE_ACCOUNT_TYPE, null, null, options, null,
                (AccountManagerFuture<Bundle> future) -> {
                    try {
                        Bundle result = future.getResult();
                        Intent signIn = result.getParcelable(AccountManager.KEY_INTENT);
                        if (signIn != null) {
                            signIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(signIn);
                            accountManager.addOnAccountsUpdatedListener(new OnAccountsUpdateListener() {
                                @Override
                                public void onAccountsUpdated(Account[] accounts) {
                                    for (Account a : accounts) {
                                        if (GOOGLE_ACCOUNT_TYPE.equals(a.type) && a.name.equalsIgnoreCase(name)) {
                                            accountManager.removeOnAccountsUpdatedListener(this);
                                            getClient().onAccountCreated();
                                            return;
                                        }
                                    }
                                }
                            }, null, false);
                            return;
                        }
                        if (result.getString(AccountManager.KEY_ACCOUNT_NAME) != null) {
                            getClient().onAccountCreated();
                        } else {
                            getClient().onAccountCreationFailed();
                        }
                    } catch (Exception e) {
                        logger.error("adding account {} failed", name, e);
                        getClient().onAccountCreationFailed();
                    }
                }, null);
    }
}
