/*
 * Module API for talking to the workspace server, together with its request and reply message
 * types. Callers invoke the abstract methods, such as register, requestPolicy, sendDeviceInfo or
 * sendAppsState, and Client declares the callbacks through which results arrive. ClientAdapter
 * implements every callback so a listener overrides only what it needs. RegistrationState and
 * StateChangeMsg describe registration transitions passed to onStateChange. Compliance reports
 * nest ComplianceItem entries inside ComplianceInfoMsg, and certificate state is saved with
 * SavedCertificateMsg or its SCEP subclass.
 */
package net.obralix.modules.proto;

import android.net.Uri;

import com.dorbeno.api.Msg;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigInteger;
import java.util.List;

import net.obralix.infra.ClientInterface;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleApi;
import net.obralix.location.LatLongInfo;

public interface IWorkspaceRestProtocol extends ModuleApi
{
    /***************************************************************************
     * Workspace Server Interaction Messages
     *
     */

    static class ServerCapabilitiesRespMsg extends Msg
    {
        /**
         * Version text the server reports; it is the only field of this reply.
         */
        public String server_version;

        public ServerCapabilitiesRespMsg()
        { }
    }

    static class DeviceInfoMsg extends Msg
    {
        public String client_type;

        public String client_version_string;

        public int client_versioncode;

        public String client_pub_version;

        public String client_certificate;

        public String gcm_id;

        public String google_device_id;

        public int owner_mode;

        public String manufacturer;

        public String model;

        public String wifi_mac;

        public String os_type;

        public String os_version;

        /**
         * Starts as an empty array, so it is never null unless set to null.
         */
        public String[] supported_features = new String[0];

        public String carrier;

        public String imsi;

        public String phone_number;

        public String serial_number;

        public String android_device_id;

        public String fingerprint;

        public DeviceInfoMsg()
        {
        }

        /**
         * Sets only the messaging id, Google device id and owner mode; all other fields stay null
         * or 0.
         */
        public DeviceInfoMsg(String gcmId, String googleId, int ownerMode)
        {
            this.gcm_id = gcmId;
            this.google_device_id = googleId;
            this.owner_mode = ownerMode;
        }
    }

    static class AppsStateMsg extends Msg
    {
        /**
         * Workspace condition sent with the app states, ranging from disabled through policy
         * installation to locked, blocked or wiped.
         */
        public enum WorkspaceState
        {
            disabled,
            policy_installing,
            policy_current,
            enabled,
            locked,
            blocked,
            wiped;
        }

        public boolean delta;

        /**
         * An empty array by default, never null unless assigned.
         */
        public AppStateItem[] app_states = new AppStateItem[0];
        
        public WorkspaceState workspace_state;
    }

    static class SupportInfoMsg extends Msg
    {
        public String email;

        public String phone;
    }

    /**
     * Request to create a Google account. Set through the constructor or setHashPassword, the
     * password is stored only in hashed form.
     */
    class CreateGoogleAccountMsg extends Msg
    {
        public String hash_function = "SHA-1";

        public String google_account;

        public String password;

        public CreateGoogleAccountMsg()
        {
        }

        /**
         * Hashes at once, so password never holds the given text. A null password throws
         * NullPointerException.
         */
        public CreateGoogleAccountMsg(String gacct, String password)
        {
            this.google_account = gacct;
            setHashPassword(password);
        }

        public void setHashPassword(String password) {
            // getBytes uses the platform default charset, so non-ASCII passwords hash according to
            // that charset. The digest passes through CommonUtils.toHexString before it is stored.
            this.password = CommonUtils.toHexString(CommonUtils.sha1(password.getBytes())); 
        }
    }
    
    /**
     * The same type serves as the query to queryGoogleAccount and as the argument to
     * onQueryGoogleAccount: google_account names the account and exists holds the answer.
     */
    class QueryGoogleAccountMsg extends Msg
    {
        public String google_account;
        
        public boolean exists;
    }
    
    static class CreatedGoogleAccountMsg extends Msg
    {        
        public enum CreateAccountResult
        {
            Created,
            AlreadyExists,
            Failed
        }

        /**
         * One of Created, AlreadyExists or Failed; code and message add detail and stay unset
         * after the empty constructor.
         */
        public CreateAccountResult reason;

        public int code;

        public String message;

        public CreatedGoogleAccountMsg()
        { }

        public CreatedGoogleAccountMsg(CreateAccountResult reason, int code,
                String msg)
        {
            this.reason = reason;
            this.code = code;
            this.message = msg;
        }
    }

    class QueryAfwAuthToken extends Msg
    {
        public String token;
    }
        
    interface Client extends ClientInterface
    {
        static class ErrorMsg extends Msg
        {
            /**
             * Category of a failure delivered to Client.onError, with reason as free text.
             */
            public enum ErrorType
            {
                NetworkErr,
                AuthErr,
                ServerErr,
                RegErr,
                AuthExpired,
                AppVisibilityDataUpdateError,
            }

            public ErrorType error;

            public String reason;

            public ErrorMsg()
            {
            }

            public ErrorMsg(ErrorType err, String reason)
            {
                this.error = err;
                this.reason = reason;
            }
        }

        void onRegistered(RegisterRespMsg reg);

        void onError(ErrorMsg error);

        void onPolicy(PolicyMsg policy);

        void onAfwAuthenticationToken(QueryAfwAuthToken msg);

        void onAfwNotAttachedError();
        
        void onSentDeviceInfo();

        void onCreatedGoogleAccount(CreatedGoogleAccountMsg resp);
        
        void onSentAppsState();
                
        void onSentAppVisibilityData();

        void onStateChange(StateChangeMsg msg);
        
        void onEulaRecieved(EulaGetMsg msg);
        
        void onGotAuthType(AuthTypeRespMsg msg);
        
        void onQueryGoogleAccount(QueryGoogleAccountMsg resp);

        /**
         * Default bodies let Client implementations skip the SafetyNet callbacks; ClientAdapter
         * also overrides both as empty.
         */
        default void onAttestationReceived(SafetyNetPostResMsg msg) {}

        default void onNonceReceived(SafetyNetGetResMsg msg) {}
    }

    /**
     * Empty defaults for every callback, so a listener overrides only what it uses.
     */
    abstract class ClientAdapter implements Client {
        /**
         * All fifteen callbacks get bodies here, so the class is abstract only by declaration and
         * a subclass needs no overrides.
         */
        public void  onRegistered(RegisterRespMsg reg) {};

        public void  onError(ErrorMsg error) {};

        public void  onPolicy(PolicyMsg policy) {};

        public void  onSentDeviceInfo() {};

        public void onCreatedGoogleAccount(CreatedGoogleAccountMsg resp) {};

        public void onSentAppsState() {};

        public void onSentAppVisibilityData() {};
        
        public void onAfwAuthenticationToken(QueryAfwAuthToken msg) {};

        public void onAfwNotAttachedError() {};
        
        public void onStateChange(StateChangeMsg msg) {};
        
        public void onEulaRecieved(EulaGetMsg msg) {};
        
        public void onGotAuthType(AuthTypeRespMsg msg) {};
        
        public void onQueryGoogleAccount(QueryGoogleAccountMsg resp) {};

        public void onAttestationReceived(SafetyNetPostResMsg msg) {};

        public void onNonceReceived(SafetyNetGetResMsg msg) {};
    }
    
    /**
     * Registration states exchanged in StateChangeMsg as old and new values.
     */
    static enum RegistrationState {
        unset,
        regerr,
        registering,
        registered,
        disabled;
    }
    
    static class StateChangeMsg extends Msg {
        public RegistrationState oldState;
        
        public RegistrationState newState;
        
        public StateChangeMsg() {            
        }
        
        /**
         * Records a transition, for example registering to registered, as delivered to
         * onStateChange.
         */
        public StateChangeMsg(RegistrationState oldState, RegistrationState newState) {
            this.oldState  =  oldState;
            this.newState = newState;
        }
    }

    /**
     * Not a Msg subclass, unlike the other message types here; ComplianceInfoMsg uses it as its
     * array element.
     */
    class ComplianceItem
    {
        public String title;

        public boolean enabled;

        public PolicyProperties.ComplianceActionType level;

        public ComplianceItem()
        {
        }

        public ComplianceItem(String type, String title, boolean enabled,
                              PolicyProperties.ComplianceActionType level)
        {
            this.title = title;
            this.enabled = enabled;
            this.level = level;
        }
    }

    /**
     * One checked compliance property as reported to the server: its name and key, whether the
     * device complies, the action the policy takes when it does not, and the measured value.
     */
    class CompliancePropertyMsg extends ComplianceItem
    {
        public String property;

        public boolean is_compliant;

        public PolicyProperties.ComplianceActionType action;

        public String value;

        public CompliancePropertyMsg(String name, String property, boolean compliant,
                                     PolicyProperties.ComplianceActionType action)
        {
            // Passes name as title, compliant as enabled and action as level, so those inherited
            // fields mirror is_compliant and action.
            super(null, name, compliant, action);
            this.property = property;
            this.is_compliant = compliant;
            this.action = action;
        }
    }

    class ComplianceInfoMsg extends Msg
    {
        /**
         * Can hold CompliancePropertyMsg entries, since they extend ComplianceItem.
         */
        public ComplianceItem[] compliance;

        public String cause;

        public String compliance_action_taken;
    }

    /***************************************************************************
     * Workspace Module Interactions
     */

    abstract void register(RegisterMsg reg);

    /**
     * Registration variants that take SAML or session-token messages instead of a RegisterMsg.
     */
    abstract void samlRegister(SamlRegisterMsg reg);

    abstract void sessionTokenRegister(SessionTokenRegisterMsg reg);

    abstract void requestPolicy();

    abstract void sendDeviceInfo(DeviceInfoMsg msg);

    abstract void createGoogleAccount(CreateGoogleAccountMsg msg);
    
    abstract void queryGoogleAccount(QueryGoogleAccountMsg msg);

    /**
     * Reports saved certificate state. A SavedScepCertificateMsg can be passed here, and its
     * serialNumber stays out of the JSON.
     */
    abstract void saveVpnCertificateState(SavedCertificateMsg msg);

    abstract void sendCompliance(ComplianceInfoMsg msg);

    abstract void sendAppsState(AppsStateMsg msg);
    
    /**
     * appVisibilityJson is posted as the app visibility report; success comes via
     * onSentAppVisibilityData.
     */
    abstract void sendAppVisibilityData(String appVisibilityJson);

    abstract void queryAfwAuthenticationToken();

    abstract void getAuthType(AuthTypeMsg msg);

    static class EulaGetMsg extends Msg
    {
        public String content;

        public String type;

        public EulaGetMsg()
        { }

        public EulaGetMsg(String content, String type)
        {
            this.content = content;
            this.type = type;
        }
    }

    /**
     * Adds an install flag, plus a serial number that Jackson's JsonIgnore keeps out of JSON
     * output and input.
     */
    static class SavedScepCertificateMsg extends SavedCertificateMsg {
        public boolean isScepCertInstalled;

        public SavedScepCertificateMsg() {
        }

        /**
         * version stays null here, since only the superclass's one-argument constructor sets it.
         */
        public SavedScepCertificateMsg(BigInteger serialNumber,
                                       boolean isScepCertInstalled) {
            super();
            this.serialNumber = serialNumber;
            this.isScepCertInstalled = isScepCertInstalled;
        }

        @JsonIgnore
        public BigInteger serialNumber;
    }

    static class SavedCertificateMsg extends Msg
    {
        public String version;

        public SavedCertificateMsg()
        { }

        public SavedCertificateMsg(String certVersion)
        {
            this.version = certVersion;
        }

    }


    /**
     * Enrolment request describing the device: OS type and version, manufacturer, model, serial
     * and client version.
     */
    static class SdpEnrolRequest extends Msg {

        public String os_type;

        public String os_version;

        /*Phone manufacturer*/
        public String manufacturer;

        /*Phone Model*/
        public String model;

        /*Phone Serial*/
        public String serial_number;

        public String client_version;
    }

    static class AfwAuthTokenRespMsg extends Msg {
        public String authentication_token;
    }

    static class SafetyNetGetResMsg extends Msg
    {
        /**
         * Stored as given and not copied, so later changes to the caller's array show here.
         */
        public byte[] nonce;
        
        public SafetyNetGetResMsg() {
        }
        
        public SafetyNetGetResMsg(byte[] nonce) {
            this.nonce = nonce;                    
        }
    }

    static class SafetyNetPostReqMsg extends Msg
    {
        public String jws;
        
        public SafetyNetPostReqMsg() {
        }
        
        public SafetyNetPostReqMsg(String jws) {
            this.jws = jws;    
        }
    }

    static class SafetyNetPostResMsg extends Msg
    {
        /**
         * A boxed Boolean, so it can be null as well as true or false.
         */
        public Boolean attestation_ok;
        
        public SafetyNetPostResMsg() {
        }
        
        public SafetyNetPostResMsg(Boolean attestation) {
            this.attestation_ok = attestation;                    
        }
    }

    /**
     * Carries the certificate version to request; it is null after the empty constructor.
     */
    static class CertificateRequestMsg extends Msg {
        public String version;
        public CertificateRequestMsg() { }
        public CertificateRequestMsg(String ver) {
            this.version = ver;
        }
    }

    /**
     * Marks the Hawk credentials expired, so the next Hawk request renews them first.
     */
    abstract void expireCredentials();
    abstract void requestEula();
    abstract void sendFileUris(List<Uri> uris);
    abstract void sendLocation(LatLongInfo latLongInfo);

    /**
     * SafetyNet round trip: getNonce answers through onNonceReceived, sendJWS posts the signed
     * attestation and answers through onAttestationReceived.
     */
    abstract void getNonce();
    abstract void sendJWS(SafetyNetPostReqMsg msg);
}
