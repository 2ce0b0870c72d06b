/*
 * Declares the workspace module's API. It has commands for authentication, registration, work
 * profile creation, Google account setup and managed-client enrolment, plus the State enum and the
 * message classes passed with them. Listeners implement Client to receive state changes and
 * errors. AdminReceiver calls profileCreated and onPasswordChanged on the proxy obtained for this
 * interface.
 */
package net.obralix.modules.workspace;

import com.dorbeno.api.Msg;

import net.obralix.infra.ClientInterface;
import net.obralix.infra.ModuleApi;
import net.obralix.modules.proto.AuthTypeMsg;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.RegisterMsg;
import net.obralix.modules.proto.SamlRegisterMsg;
import net.obralix.modules.proto.SessionTokenRegisterMsg;

public interface IWorkspace extends ModuleApi {
    void requestState();

    void resendDeviceInfo();

    void resetManagedClientEnrolment(boolean resetFsmState);

    void register(RegisterMsg registerMsg);

    void sessionTokenRegister(SessionTokenRegisterMsg msg);

    void samlRegister(SamlRegisterMsg msg);

    void getAuthType(AuthTypeMsg authTypeMsg);

    void cancelWorkProfileProcess();

    void samlAssertionFailed();

    void gotAuthTypeFailed();

    void onGotAuthType();

    void registerGcm();

    void eulaConfirmed();

    /**
     * AdminReceiver calls this after provisioning completes, once any VPN profiles and preferences
     * in the provisioning extras have been restored.
     */
    void profileCreated(ProfileCreatedMsg msg);

    @Deprecated
    void removeProfile();

    void reprovision();

    void completionConfirmed();

    void onPasswordChanged();

    void onUpgradeFromManagedClientDevice();

    void initWorkspace();
    void onCreateProfileResult(CreateProfileResultMsg msg);
    void backButtonPressedOnGoogleProvisioningScreen();
    void queryGoogleAccount(IWorkspaceRestProtocol.QueryGoogleAccountMsg msg);
    void createGoogleAccount(IWorkspaceRestProtocol.CreateGoogleAccountMsg msg);
    void googleAccountExists();
    void requestUserPermission();
    void createAfwAccount();
    void deviceBooted();
    void checkSDPEnrollmentStatus();

    /**
     * Workspace states carried in DpcStateMsg and DpcErrorMsg; in() compares by identity, so it
     * does not depend on declaration order.
     */
    enum State {
        Unset,
        GettingAuthType,
        GettingAuthTypeFailed,
        GotAuthTypeSessionToken,
        GotAuthTypePin,
        GotAuthTypeSaml,
        SamlRegistering,
        PinRegistering,
        SessionTokenRegistering,
        AfwAccountNotAttached,
        GettingEula,
        AcceptingEula,
        GettingPolicy,
        RegisterationFailure,
        ProfileCreating,
        ProfileCreatedDisabled,
        ProfileCreatedDisabledOutSide,
        FetchingAfwAuthToken,
        CreatingAfwAccountProfile,
        AfwAccountProfileCreationFailed,
        RequestingUserPermission,
        // AFW account states
        QueryingGoogleAccount,
        QueryGoogleAccountNotExist,
        CreatingGoogleAccount,
        GoogleAccountCreated,
        GoogleAccountCreatedAlreadyExists,
        QueryGoogleAccountExists,
        GoogleAccountCreationFailed,
        CreatingAccount,
        AccountCreated,

        ManagedClientEnrolment,
        ManagedClientGcmRegistering,
        ManagedClientGcmRegistered,
        ManagedClientGcmRegFailed,
        ManagedClientSendDeviceInfo,
        SendingManagedClientDeviceInfoFailed,
        ManagedClientRequestPolicy,
        ManagedClientApplyPolicy,
        ManagedClientSDPEnrollment,
        ManagedClientEnrolmentCompleted,
        ManagedClientRegistrationFailed,

        GcmRegistering,
        GcmRegistrationFailed,
        GcmRegistered,
        SendingDeviceInfo,
        ManagedDeviceSDPEnrollment,
        ProvisioningCompleted,
        SendingDeviceInfoFailed,
        AccountCreationFailed,
        ProfileEnabling,
        ProfileEnabled,
        Blocked,
        Notified,
        Locked;

        /**
         * Returns true when this constant is any of the arguments, and false when there are no
         * arguments. For example, GettingEula.in(GettingEula, AcceptingEula) is true and
         * Locked.in() is false.
         */
        public boolean in(State... states) {
            for (State state : states) {

                if (this == state) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Error report tied to the state current at the time; the no-argument constructor leaves every
     * field null.
     */
    class DpcErrorMsg extends Msg {
        public String code;
        public String userMessage;
        public State currentState;
        public DpcErrorMsg() {}

        public DpcErrorMsg(State currentState, String code, String userMessage) {
            this.currentState = currentState;
            this.code = code;
            this.userMessage = userMessage;
        }
    }

    /**
     * Describes a transition from oldState to newState with a reason string; all fields stay null
     * with the no-argument constructor.
     */
    class DpcStateMsg extends Msg {
        public State oldState;
        public State newState;
        public String reason;

        public DpcStateMsg() {
        }

        public DpcStateMsg(State oldState, State newState, String reason) {
            this.oldState = oldState;
            this.newState = newState;
            this.reason = reason;
        }
    }

    class EulaMsg extends Msg {
        public String eulaString;

        public EulaMsg() {}

        public EulaMsg(String eulaText) {
            this.eulaString = eulaText;
        }
    }

    class CreateProfileResultMsg extends Msg {
        /**
         * False when built with the no-argument constructor.
         */
        public boolean created_ok;

        public CreateProfileResultMsg() {

        }
        public CreateProfileResultMsg(boolean created_ok) {
            this.created_ok = created_ok;
        }
    }

    /**
     * AdminReceiver sends this with all three fields left null.
     */
    class ProfileCreatedMsg extends Msg {
        public String workspace_id;
        public String workspace_key;
        public String url;
    }

    /**
     * Callbacks for listeners of this module: state changes and errors.
     */
    interface Client extends ClientInterface {
        void onStateChanged(DpcStateMsg msg);

        void onDpcError(DpcErrorMsg msg);
    }

    /**
     * Supplies only an empty onDpcError, and onStateChanged stays abstract, so each concrete
     * subclass must implement it. onDpcStateChanged and onDpcStateRequested are separate no-op
     * hooks and do not implement Client.onStateChanged.
     */
    abstract class BaseClient implements Client {
        public void onDpcStateChanged(DpcStateMsg msg) {
        }

        @Override
        public void onDpcError(DpcErrorMsg msg) {

        }

        public void onDpcStateRequested(DpcStateMsg msg) {
        }
    }
}
