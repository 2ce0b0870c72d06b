/*
 * Shows the support screen: once the cards are ready it asks for phone state and storage
 * permissions, and what happens next depends on the answer. When permission is granted it builds
 * an optional support contact card and a status card with device details and a button that sends
 * diagnostic logs. When permission is denied it asks the host activity, which onAttach requires to
 * be a SupportFragmentListener, to go back. onCreate resolves the policy and workspace proxies
 * only in PWS or managed-client mode; otherwise they stay null and are passed as null to the
 * status card and the log task.
 */
package net.obralix.pws.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.slf4j.Logger;

import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.SendLogs;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.permissions.PermissionRequester;
import net.obralix.modules.policy.PolicyProvider;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.SendLogsTask;
import net.obralix.psui.Card;
import net.obralix.psui.CardManager;
import net.obralix.psui.ItemFactory;

public class SupportFragment2 extends PwsBaseFragment implements PermissionRequester.Callback {
    private static Logger logger = CommonUtils.getCallerLogger();

    /**
     * Read once when the fragment is created; every mode check below uses this value.
     */
    final ICheckProvisioningMode.ApplicationMode provisioningMode = DpcApplication.getAppMode();
    private Card statusDialog;
    private Card supportDialog;

    private IWorkspaceRestProtocol workspaceProtocol;
    private PolicyProvider serverConfig;
    private SupportFragmentListener listener;

    private IAndroidWrapper wrapper;

    @Override
    public void onCardsReady(CardManager cards) {
        // The permission request starts only once the card manager exists, because the grant
        // callback builds its cards through getCardManager.
        final PermissionRequester.Builder builder = new PermissionRequester.Builder();
        builder.setPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        builder.setSupportFragment(this);
        builder.setTitle(getString(R.string.permission_title_other_applications));
        builder.setRationaleTitle(getString(R.string.view_permission_rationale));
        builder.setMessage(getString(R.string.permission_last_request_view));
        callback = builder.build();
        callback.request(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means a denial after detach finds it null and does nothing.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker inst = AnalyticsTracker.getInstance();
        if (inst != null) {
            inst.logFragmentScreen(this, "Support");
        }
        wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);

        // In other modes serverConfig and workspaceProtocol stay null, which later gives an empty
        // server name row, and addRowIfPresent then skips it.
        if (provisioningMode == ICheckProvisioningMode.ApplicationMode.PWS
                || provisioningMode == ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT) {
            serverConfig = ModuleRegistry.getProxy(this, PolicyProvider.class, null);
            workspaceProtocol = ModuleRegistry.getProxy(this, IWorkspaceRestProtocol.class, null);
        }

        new SendLogs(getActivity());
    }

    @Override
    public void onPermissionsDenied(boolean neverAskAgain) {
        // isAdded() gates both permission callbacks, so a result that arrives when it is false is
        // dropped without changing the screen.
        if (isAdded()) {
            if (listener != null) {
                listener.switchToPreviousScreen();
            }
        }
    }

    @Override
    public void onPermissionsGranted() {
        final Activity activity = getActivity();
        if (isAdded() && activity != null) {
            final String androidDeviceId =  PulseUtil.getAndroidDeviceId();
            final String osVersion = SettingsUtil.getOSVersion();
            final String modelName = SettingsUtil.getModelName();
            final String modelId = SettingsUtil.getModelId();
            SettingsUtil.getTzone();
            SettingsUtil.getCCCode();
            final String deviceBuild = SettingsUtil.getDeviceBuild();
            final String msisd = SettingsUtil.getStoredMSISD();
            final String adminId = SettingsUtil.getStoredDeviceId();

            // Managed means the app is either profile owner or device owner.
            final boolean isManaged = this.wrapper.isProfileOwner() || this.wrapper.isDeviceOwner();

            if (isManaged && provisioningMode == ICheckProvisioningMode.ApplicationMode.PWS){
                if (serverConfig != null) {
                    String phone = serverConfig.getSettings().support_phone;
                    String email = serverConfig.getSettings().support_email;
                    // The contact card is built only when at least one of phone or email is
                    // non-empty. For example, an empty phone with a set email gives a card with
                    // the help subtitle and only the email row.
                    if ((phone != null && !phone.isEmpty()) || (email != null && !email.isEmpty())) {
                        supportDialog = getCardManager().createCard();
                        supportDialog.setTitle(getString(R.string.support_card_title));
                        supportDialog.addLine(ItemFactory.subtitle(R.string.support_need_help, ""));
                        addRowIfPresent(supportDialog, R.string.support_phone_title, phone);
                        addRowIfPresent(supportDialog, R.string.support_email_title, email);
                    }
                }
            }

            final Card card = getCardManager().createCard();
            card.setTitle(getString(R.string.support_status_title));
            statusDialog = card;

            // Server details show for device owners, for profile owners in PWS mode, or in
            // managed-client mode.
            if (this.wrapper.isDeviceOwner() || (this.wrapper.isProfileOwner() && provisioningMode == ICheckProvisioningMode.ApplicationMode.PWS) || provisioningMode == ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT) {
                addRowIfPresent(statusDialog, R.string.support_server_name, serverConfig != null ? serverConfig.getSettings().server_name : "");
                if(this.wrapper.getSdpVersion() != SDPEnrollmentController.SDPVersion.VERSION_3){
                    // The workspace id row is added directly, not through addRowIfPresent, so it
                    // is not filtered when empty. It is skipped under SDP version 3.
                    statusDialog.addLine(ItemFactory.titledSubtitle(R.string.support_workspace_id, wrapper.getPrefs().getString("workspaceId",null)));
                }
            }

            addRowIfPresent(statusDialog, R.string.support_android_id, androidDeviceId);
            addRowIfPresent(statusDialog, R.string.support_sim_msisdn, msisd);
            addRowIfPresent(statusDialog, R.string.support_android_id, adminId);
            addRowIfPresent(statusDialog, R.string.summary_OS_version, osVersion);
            addRowIfPresent(statusDialog, R.string.versionLabel, "22.6.1 (r899854.8)");
            addRowIfPresent(statusDialog, R.string.support_android_model_name, modelName);
            addRowIfPresent(statusDialog, R.string.support_android_model_id, modelId);
            addRowIfPresent(statusDialog, R.string.support_android_build, deviceBuild);

            // The log task gets the same proxies as the cards, which may be null outside PWS and
            // managed-client modes.
            statusDialog.addLine(ItemFactory.buttons(R.string.support_email_diagnostic_data
                    , new SendLogsTask(getActivity(), this.wrapper, serverConfig, workspaceProtocol)));
        }
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.support_title);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a row is added only for a value of at least
     * one character.
     */
    void addRowIfPresent(Card card, int titleId, String value) {
        if (!TextUtils.isEmpty(value))
            card.addLine(ItemFactory.titledSubtitle(titleId, value));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails at attach time when the host does not implement the listener; the
            // error is logged and rethrown, so the fragment is never attached without one.
            listener = (SupportFragmentListener) context;
        } catch (ClassCastException e) {
            logger.error("Actvity must implement SupportFragmentListener. " + e.toString());
            throw new ClassCastException("Actvity must implement SupprtFragmentlistener");
        }
    }

    /**
     * Implemented by the host activity; called only when permissions are denied while the fragment
     * is added.
     */
    public interface SupportFragmentListener {
        public void switchToPreviousScreen();
    }
}
