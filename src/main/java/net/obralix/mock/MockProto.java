package net.obralix.mock;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import net.obralix.infra.BaseModule;
import net.obralix.infra.CommonUtils;
import net.obralix.location.LatLongInfo;
import net.obralix.modules.proto.AuthTypeMsg;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.proto.RegisterMsg;
import net.obralix.modules.proto.RegisterRespMsg;
import net.obralix.modules.proto.SamlRegisterMsg;
import net.obralix.modules.proto.SessionTokenRegisterMsg;
import net.obralix.modules.system.IAndroidWrapper;

public class MockProto extends BaseModule<IWorkspaceRestProtocol.Client> implements IWorkspaceRestProtocol {
    private static org.slf4j.Logger logger = CommonUtils.getCallerLogger();

    /**
     * This is static, so the email set by the last register call steers every instance.
     */
    public static String userEmail = "";

    public MockProto(Context context) {
        RegistrationState regState = RegistrationState.unset;
        init();
    }

    private void prepare() {
    }

    protected PolicyMsg buildPolicy() {
        PolicyMsg policyMsg = null;
        return policyMsg;
    }

    private void reportPolicy() {
        {
            prepare();
            // buildPolicy returns null here, so onPolicy always receives null.
            getClient().onPolicy(buildPolicy());
        }
    }

    private void saveRegistration(RegisterMsg ignore) {};

    @Override
    public void expireCredentials() {
    }

    @Override
    public void queryAfwAuthenticationToken() {
        getClient().onAfwAuthenticationToken(new QueryAfwAuthToken() {{
            token = "MOCK_TOKEN";
        }});
    }

    @Override
    public void sendAppVisibilityData(String string) {
    }

    @Override
    public void sendFileUris(List<Uri> uris) {
    }

    @Override
    public void sendLocation(LatLongInfo latLongInfo) {
    }

    @Override
    public void getNonce() {
    }

    @Override
    public void sendJWS(SafetyNetPostReqMsg msg) {
    }

    @Override
    public void requestEula() {
        getClient().onEulaRecieved(new EulaGetMsg("bla bla", "string"));
    }

    @Override
    public void sendDeviceInfo(DeviceInfoMsg msg) {
        try {
            // Simulates network delay before the success callback. An interrupt is swallowed.
            Thread.sleep(200);
        } catch (Exception err) {
        }
        getClient().onSentDeviceInfo();
    }

    @Override
    public void sendCompliance(ComplianceInfoMsg complianceInfoMsg) {
    }

    @Override
    public void requestPolicy() {
        if((this.userEmail != null) && this.userEmail.contains("timeout")) {
            // expecting timeout_<timeout_num>@<mail domain>
            String timeout = this.userEmail.replace("timeout_","").replace("@mock.example","");
            try {
                Thread.sleep(Integer.parseInt(timeout));
                return;
            } catch (Exception err) {
            }
        }
        if((this.userEmail != null) && this.userEmail.contains("policy_error")) {
            getClient().onError(new Client.ErrorMsg(Client.ErrorMsg.ErrorType.ServerErr, new Exception("Some unexpected error").getMessage()));
        } else {
            reportPolicy();
        }
    }

    @Override
    public void createGoogleAccount(CreateGoogleAccountMsg msg) {
        logger.debug("mock createGoogleAccount");
        CreatedGoogleAccountMsg res = new CreatedGoogleAccountMsg();
        // "exists" is checked first, so it wins over "fail". Otherwise the account is created only
        // when the name has no "fail" and contains "@".
        if(msg.google_account.contains("exists")) {
            res.reason= CreatedGoogleAccountMsg.CreateAccountResult.AlreadyExists;
        } else if(!msg.google_account.contains("fail") &&  msg.google_account.contains("@")) {
            res.reason= CreatedGoogleAccountMsg.CreateAccountResult.Created;
            res.code = 12345;
        } else {
            res.reason = CreatedGoogleAccountMsg.CreateAccountResult.Failed;
        }
        logger.debug("mock createGoogleAccount res={}", res);
        getClient().onCreatedGoogleAccount(res);
    }

    @Override
    public void queryGoogleAccount(QueryGoogleAccountMsg msg) {
        getClient().onQueryGoogleAccount(new QueryGoogleAccountMsg() {{
            google_account = msg.google_account;
            exists = msg.google_account.contains("exists");
        }});
    }

    @Override
    public void getAuthType(AuthTypeMsg msg) {
    }

    @Override
    public void register(RegisterMsg msg) {
        this.userEmail = msg.user_email;
        saveRegistration(msg);
    }

    @Override
    public void samlRegister(SamlRegisterMsg msg) {
        RegisterRespMsg respMsg = new RegisterRespMsg();
        // Any other saml_response string gives no callback. A null value throws
        // NullPointerException from the string switch.
        switch (msg.saml_response) {
            case "networkError": {
                getClient().onError(new Client.ErrorMsg(Client.ErrorMsg.ErrorType.ServerErr, null));
                break;
            }
            case "success": {
                getClient().onRegistered(respMsg);
                break;
            }
        }
    }

    @Override
    public void sessionTokenRegister(SessionTokenRegisterMsg msg) {
        RegisterRespMsg respMsg = new RegisterRespMsg();
        // Only the exact strings "dsidCookie" and "networkError" produce a callback. Any other
        // value is ignored.
        switch (msg.dsidCookie) {
            case "dsidCookie": {
                getClient().onRegistered(respMsg);
                break;
            }
            case "networkError": {
                getClient().onError(new Client.ErrorMsg(Client.ErrorMsg.ErrorType.ServerErr, null));
                break;
            }
        }
    }

    @Override
    public void saveVpnCertificateState(SavedCertificateMsg savedCertificateMsg) {
        String changeId = savedCertificateMsg.version;
    }

    @Override
    public void sendAppsState(AppsStateMsg msg) {
        getClient().onSentAppsState();
    }

    public void init() {
        IAndroidWrapper iAndroidWrapper = getProxy(IAndroidWrapper.class, null);
    }
}
