/*
 * Lists workspace apps as cards and lets the user launch them. onCreateView inflates the layout,
 * binds a CardManager to it, and gets the Android wrapper and policy proxies along with their
 * listeners. onResume, an app-state change and a policy change each call refreshView, which
 * rebuilds every card through populateItems. The cards come out in this order: a store card, an
 * installed-apps card and, only when some exist, a card of suggested apps. Suggested apps are
 * those that pending policy rules add but that are not installed yet. onDestroyView unregisters
 * both listeners.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;

import net.obralix.analytics.AnalyticsTracker;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.policy.PolicyProvider;
import net.obralix.modules.proto.AppRule;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.workspace.AppData;
import net.obralix.psui.Card;
import net.obralix.psui.CardManager;
import net.obralix.psui.lines.BaseLine;

public class AppsFragment extends PwsBaseFragment {
    private View rootView;
    private CardManager listAdapter;
    private IAndroidWrapper wrapper;
    private IAndroidWrapper.AppStateListener appStateListener;
    private Logger log = CommonUtils.getCallerLogger();
    private PolicyProvider.PolicyChangeListener policyListener = null;
    private PolicyProvider policyManager = null;

    /**
     * Policy callbacks reach this through the proxy listener. The rebuild goes through
     * runOnUiThread because it touches views, and it is skipped when the fragment has no activity
     * to post to.
     */
    private void onPolicyUpdated() {
        log.debug("AppsFragment:policyUpdated");
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshView(rootView);
            }
        });
    }


    private void refreshView(View rootView) {
        populateItems(rootView);
    }

    /**
     * Creates the titled store card. It adds the store app's line only when the wrapper returns
     * data for com.android.vending; with no data the card is still created but has no lines.
     */
    public void addStoreItem() {
        Card itemsCard = listAdapter.createCard();
        itemsCard.setTitleResource(R.string.app_card_name);

        AppData appData = wrapper.getAppData("com.android.vending");
        if (appData != null) {
            AppItem app = new AppItem(
                    appData.getAppIcon(),
                    appData.getAppName(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent =
                                    getActivity()
                                            .getPackageManager()
                                            .getLaunchIntentForPackage("com.android.vending");

                            // getLaunchIntentForPackage gives null when the package has no
                            // launchable activity. The user then gets a short snackbar instead of
                            // a launch.
                            if (intent == null) {
                                log.warn("tried to launch an application that's not installed - com.android.vending");
                                SnackbarHelper.showSnackbar(getActivity(), getActivity().getString(R.string.appsNotInstalled), Snackbar.LENGTH_SHORT);
                            } else {
                                // NEW_TASK starts the target app in its own task. The launch is
                                // dropped if the fragment has no activity at the time of the tap.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Activity parentActivity = getActivity();
                                if (parentActivity == null)
                                    return;
                                parentActivity.startActivity(intent);
                            }
                        }
                    }
            );

            itemsCard.addLine(app);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listeners are unregistered here so that callbacks to this fragment stop.
        ModuleRegistry.unregisterClient(appStateListener);
        ModuleRegistry.unregisterClient(policyListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView(rootView);
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.workspaceApps);
    }

    @Override
    protected Boolean isAuthRequired() {
        // Returning false lets PwsBaseFragment.onResume register its workspace client when the app
        // is in PWS mode, so this screen shows the blocked and locked dialogs.
        return false;
    }

    /**
     * Rebuilds all cards from wrapper and policy data. wrapper, listAdapter and policyManager are
     * set in onCreateView, so this must run after it, as it does from onResume.
     */
    private void populateItems(View rootView) {
        // Each refresh starts from an empty list, so repeated refreshes rebuild rather than stack
        // cards.
        listAdapter.clear();

        List<String> apps = wrapper.getPackageNames();

        // add the store entry at the top
        addStoreItem();

        Card itemsCard = listAdapter.createCard();
        itemsCard.setTitleResource(R.string.app_card_title);
        for (final String packageName : apps) {
            AppData appData = wrapper.getAppData(packageName);
            // The store package is skipped here because addStoreItem already listed it. Packages
            // for which the wrapper returns no app data are skipped too.
            if (packageName.equals("com.android.vending")) {
                continue;
            }
            if (appData == null) {
                continue;
            }
            log.debug("Package name = " + packageName + "," + appData.getAppPackageName());
            AppItem app = new AppItem(
                    appData.getAppIcon(),
                    appData.getAppName(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent =
                                    getActivity()
                                            .getPackageManager()
                                            .getLaunchIntentForPackage(packageName);

                            // This uses the same launch path as the store line. packageName is
                            // final, so each listener keeps its own loop value.
                            if (intent == null) {
                                log.warn("tried to launch an application that's not installed - " + packageName);
                                SnackbarHelper.showSnackbar(getActivity(), getActivity().getString(R.string.appsNotInstalled), Snackbar.LENGTH_SHORT);
                            } else {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Activity parentActivity = getActivity();
                                if (parentActivity == null)
                                    return;
                                parentActivity.startActivity(intent);
                            }
                        }
                    }
            );
            itemsCard.addLine(app);
        }

        // apps from the pending policy rules that are not installed yet
        List<AppRule> pendingAppRules = policyManager.getPendingAppRules();

        // A null rule list means no suggested card at all.
        if (pendingAppRules != null) {

            List<AppItem> appItems = new ArrayList<>();
            // Example: installed apps a and b, with rules "add b", "add c" and "remove d", give
            // one suggested item, c. b is already installed, and d's rule is not an add command.
            for (AppRule appRule : pendingAppRules) {

                // add the pending application as long as it is not installed
                if ((!apps.contains(appRule.package_name)) && appRule.command == AppRule.AppRuleCommand.add) {

                    // prefer the title, fall back to the package name
                    String label = appRule.title;
                    if (label == null) {
                        label = appRule.package_name;
                    }

                    // Every suggested app shows the same shop icon rather than an icon of its own
                    // package.
                    Drawable appIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_shop);

                    // The null listener leaves suggested lines without a tap action.
                    AppItem app = new AppItem(
                            appIcon,
                            label,
                            null
                    );
                    appItems.add(app);
                }
            }

            // The suggested card is created only once at least one item exists, so no empty titled
            // card appears.
            if (!appItems.isEmpty()) {
                Card pendingCard = listAdapter.createCard();

                pendingCard.setTitleResource(R.string.workspace_suggested_apps);
                for (AppItem item : appItems) {
                    pendingCard.addLine(item);
                }
            }
        }
    }

    /**
     * A card line built from the app_item layout. bindViews copies the three constructor values
     * into lineImage, lineTitle and lineContainer.
     */
    public static class AppItem extends BaseLine {
        private Drawable icon;
        private String label;
        private View.OnClickListener clickListener;

        public AppItem(Drawable icon, String label, View.OnClickListener listener) {
            this.icon = icon;
            this.label = label;
            this.clickListener = listener;
        }

        @Override
        protected int getLayoutResource() {
            return R.layout.app_item;
        }

        @Override
        protected void bindViews() {
            // bind provided views to UI fields here
            View rootView = getView();
            ImageView iconImage = rootView.findViewById(R.id.lineImage);
            TextView titleView = rootView.findViewById(R.id.lineTitle);
            View container = rootView.findViewById(R.id.lineContainer);

            iconImage.setImageDrawable(icon);
            titleView.setText(label);

            // The listener goes on the whole container, not just the title text; a null listener
            // sets no action.
            container.setOnClickListener(clickListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_apps, container, false);

        // Binds the card list to the listItems view; populateItems later fills it through this
        // adapter.
        listAdapter = CardManager.forView(rootView, R.id.listItems);

        // App state changes reported by the wrapper trigger a full rebuild. The listener is
        // registered by passing it to getProxy below and unregistered in onDestroyView.
        appStateListener =  new IAndroidWrapper.AppStateListenerAdapter() {

            @Override
            public void onAppStateChanged(IAndroidWrapper.AppStateChanged msg) {
                refreshView(rootView);
            }
        };


        wrapper = ModuleRegistry.getProxy("fragment.apps", IAndroidWrapper.class, appStateListener);

        // Render custom view if device Id is not available and no check-in was received from the server
        if (wrapper.getPrefs().getBoolean("deviceIdNotFound", false) &&
                !wrapper.getPrefs().getBoolean("GotCheckInFromServer", false)) {
            rootView = inflater.inflate(R.layout.view_enroll_workspace_common, container, false);
            TextView deviceIdNotFoundMessage = rootView.findViewById(R.id.device_id_not_found_message);
            deviceIdNotFoundMessage.setText(R.string.device_id_not_found_message);
            View btnConnectivityToSSODomain = rootView.findViewById(R.id.buttonConnectivitySsoDomain);
            View btnHelp = rootView.findViewById(R.id.buttonHelp);
            // In this case only the message shows; the connectivity and help buttons are hidden.
            btnConnectivityToSSODomain.setVisibility(View.GONE);
            btnHelp.setVisibility(View.GONE);
        }

        policyListener = new PolicyProvider.PolicyChangeListener() {
            @Override
            public void onPolicyChanged() {
                // policy data changed
                onPolicyUpdated();
            }
        };
        // The policy proxy is kept for getPendingAppRules in populateItems, and its listener
        // drives onPolicyUpdated.
        policyManager = ModuleRegistry.getProxy(this, PolicyProvider.class, policyListener);

        // Screen logging is skipped when no tracker instance exists.
        if (AnalyticsTracker.getInstance() != null) {
            AnalyticsTracker.getInstance().logFragmentScreen(this, "Workspace Apps");
        }
        return rootView;
    }
}
