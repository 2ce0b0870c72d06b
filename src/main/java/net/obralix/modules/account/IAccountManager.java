package net.obralix.modules.account;

import com.dorbeno.api.Msg;

import net.obralix.infra.IClient;
import net.obralix.infra.IModule;

/**
 * Adds the managed Google account that the workspace policy names to the device; the result goes
 * to the listener.
 */
public interface IAccountManager extends IModule {
    /**
     * Names the account that createAccount adds. The no-argument constructor leaves accountid null
     * until it is set.
     */
    class CreateAccountMsg extends Msg {
        public String accountid;

        public CreateAccountMsg() {
        }

        public CreateAccountMsg(String accountid) {
            this.accountid = accountid;
        }
    }

    void createAccount(CreateAccountMsg msg);

    /**
     * The outcome of createAccount is reported through these three calls.
     */
    interface AccountListener extends IClient {
        void onAccountCreated();

        void onAccountAlreadyExists();

        void onAccountCreationFailed();
    }
}
