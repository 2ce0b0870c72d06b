/*
 * Settings menu screen that attaches one shared click listener to every TextView directly inside
 * the menu list and hides items that do not fit the current app mode. Taps on most items go to
 * PageRouter.switchTo with the tapped view's id. The upgrade-to-workspace item first checks for an
 * active VPN session or an on-demand profile; if one exists it asks the user to disconnect and
 * shows a logout dialog fragment, whose LogoutListener callbacks then route to the upgrade page
 * and close this menu.
 */
package net.obralix.pws.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.slf4j.Logger;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.BaseActivity;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.proto.ContainerType;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.navigation.PageRouter;

public class MenuActivity extends BaseActivity implements LogoutDialogFragment.LogoutListener {


    Logger logger = CommonUtils.getCallerLogger();
    private IAndroidWrapper mAndroidWrapper;
    private LogoutDialogFragment mDialogFragment;
    /**
     * This id both identifies the upgrade item in the click listener and is the PageRouter target
     * in showLoginActivity.
     */
    private int mUpgradeViewId = R.id.upgrade_to_workspace;
    private static final String SCREEN_MENUSETTING = "MenuSettings";

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == mUpgradeViewId) {
                IJunosApplication ijunosApp = (IJunosApplication) getApplicationContext();
                VpnProfile onDemandProfile = JunosApplication.getApplication().getOnDemandProfile();
                // A signed-in VPN session or an existing on-demand profile requires a disconnect
                // before upgrading; otherwise routing happens at once.
                if (ijunosApp.getConnectionStatusManager().isSignedIn() || (onDemandProfile != null)) {
                    displayVpnDisconnectWarning();
                } else {
                    showLoginActivity();
                }
            } else {
                PageRouter.switchTo(MenuActivity.this, view.getId());
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAndroidWrapper = ModuleRegistry.getProxy(this,IAndroidWrapper.class,null);
        initView();
        if (AnalyticsTracker.getInstance() != null) {
            AnalyticsTracker.getInstance().logActivityScreen(this, SCREEN_MENUSETTING);
        }
    }

    private void initView() {
        setContentView(R.layout.activity_menu);

        ViewGroup parentView = (ViewGroup) findViewById(R.id.menu_list_view);
        // Only direct TextView children get the listener; nested items or other view types in the
        // list are not wired here.
        for (int i = 0; i < parentView.getChildCount(); i++) {
            View childView = parentView.getChildAt(i);
            if (childView instanceof TextView) {
                childView.setOnClickListener(mClickListener);
            }
        }
        ICheckProvisioningMode.ApplicationMode currentMode = DpcApplication.getAppMode();
        // The packages and security-policy items are shown only in PWS mode.
        if (currentMode != ICheckProvisioningMode.ApplicationMode.PWS) {
            setVisibility(R.id.packages, false);
            setVisibility(R.id.security_policy, false);
        }

        showUpgradeToWorkspaceOptionIfRequired(currentMode);
    }

    private void displayVpnDisconnectWarning() {
        AlertDialog.Builder builder = new ThemedAlertBuilder(this);
        // Yes starts the logout dialog fragment; No just cancels the warning, and the menu stays
        // open.
        builder.setCancelable(true)
                .setTitle(R.string.disconnect_vpn_title)
                .setMessage(R.string.disconnect_vpn_message)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                disconnectVPN();
                            }
                        })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    private void disconnectVPN() {
        // The fragment is kept in a field so that showLoginActivity and onDestroy can dismiss it
        // later.
        mDialogFragment = new LogoutDialogFragment();
        mDialogFragment.show(getFragmentManager(), "VpnLogoutDialogFragment");
    }

    /**
     * Both logout outcomes lead to the same upgrade route.
     */
    public void onLogoutComplete() {
        showLoginActivity();
    }

    public void onLogoutNotRequired() {
        showLoginActivity();
    }

    private void showLoginActivity() {
        // dismissAllowingStateLoss does not throw if the activity state has already been saved.
        if (mDialogFragment != null)
            mDialogFragment.dismissAllowingStateLoss();
        PageRouter.switchTo(this, mUpgradeViewId);
        // finish closes the menu after routing, so it is not left behind the upgrade screen.
        finish();
    }

    void setVisibility(int id, boolean visible) {
        final View item = findViewById(id);
        // A missing item is logged by resource name and skipped instead of causing a
        // NullPointerException.
        if (item == null) {
            logger.debug("Unknown menu item: {}", PageRouter.getResourceName(this, id));
            return;
        }
        item.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    private void showUpgradeToWorkspaceOptionIfRequired(final ICheckProvisioningMode.ApplicationMode currentMode) {
        // The item is only ever made visible here, when the mode is neither PWS nor MANAGED_CLIENT
        // and the provisioning mode is afw; in every other case it keeps its layout visibility.
        if (currentMode != ICheckProvisioningMode.ApplicationMode.PWS && currentMode != ICheckProvisioningMode.ApplicationMode.MANAGED_CLIENT &&
                mAndroidWrapper.getProvisioningMode() == ContainerType.afw) {
            setVisibility(R.id.upgrade_to_workspace, true);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a logout dialog that is still showing when the menu is destroyed.
        if (mDialogFragment != null) {
            mDialogFragment.dismissAllowingStateLoss();
        }
    }
}
