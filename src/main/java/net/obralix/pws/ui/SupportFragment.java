/*
 * Support screen that, once phone-state and storage permissions are granted, builds cards with
 * support contacts, device details and a send-logs button. onCreateView creates the card list and
 * starts the permission request. The system result is handed to PermissionRequester, which leads
 * to onPermissionsGranted or onPermissionsDenied. The host activity must implement
 * PreviousScreenListener: it is cast on attach and used to leave the screen from the toolbar, the
 * menu and a permission denial. Policy and REST proxies are fetched only in PWS application mode.
 */
package net.obralix.pws.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import androidx.core.content.ContextCompat;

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
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.SendLogsTask;
import net.obralix.modules.workspace.IWorkspace;
import net.obralix.psui.Card;
import net.obralix.psui.CardManager;
import net.obralix.psui.ItemFactory;
import net.obralix.psui.lines.ButtonsLine;
import net.obralix.psui.lines.DetailLine;

public class SupportFragment extends Fragment implements PermissionRequester.Callback {
   private static Logger logger;
   private Card deviceInfoDialog;
   private IAndroidWrapper androidWrapper;
   private PolicyProvider profileProvider;
   private CardManager headerHelper;
   IWorkspace.Client workspaceClient;
   private IWorkspaceRestProtocol restProtocol;
   protected PermissionRequester permissionRequester;
   private Card supportDialog;
   /**
    * Read once when the fragment is constructed, so an existing instance keeps the mode it started
    * with.
    */
   final  ICheckProvisioningMode.ApplicationMode provisioningMode = DpcApplication.getAppMode();
   /**
    * Set in onAttach and cleared in onDetach. The toolbar and permission-denied paths check it for
    * null before use.
    */
   private SupportFragment.PreviousScreenListener listener;

   public SupportFragment() {
   }

   /**
    * API 23 added this overload. A host that does not implement PreviousScreenListener is logged
    * and fails attachment with a ClassCastException.
    */
   @TargetApi(23)
   public void onAttach(Context context) {
      super.onAttach(context);

      try {
         this.listener = (SupportFragment.PreviousScreenListener)context;
      } catch (ClassCastException e) {
         logger.error("Actvity must implement SupportFragmentListener. " + e.toString());
         throw new ClassCastException("Actvity must implement SupprtFragmentlistener");
      }
   }

   /**
    * The screen view is logged only when a tracker instance exists. Outside PWS mode the policy
    * and REST proxies stay null, and SendLogsTask later receives them as they are.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(AnalyticsTracker.getInstance() != null) {
         AnalyticsTracker.getInstance().logScreen(this.getActivity(), "Support", SupportFragment.class.getSimpleName());
      }

      this.androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
      if(this.provisioningMode == ICheckProvisioningMode.ApplicationMode.PWS) {
         this.profileProvider = ModuleRegistry.getProxy(this, PolicyProvider.class, null);
         this.restProtocol = ModuleRegistry.getProxy(this, IWorkspaceRestProtocol.class, null);
      }

      SendLogs sendLogs = new SendLogs(this.getActivity());
   }

   /**
    * The permission request starts only after headerHelper exists, because onPermissionsGranted
    * adds its cards there. On Lollipop and newer, a toolbar in the activity window becomes the
    * action bar titled for support, and its navigation icon returns to the previous screen.
    */
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      View view = inflater.inflate(this.getLayoutId(), container, false);
      this.headerHelper = CardManager.forView(view, R.id.psui_cardlist);
      this.setupPermissions(this.headerHelper);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         Toolbar toolbar = (Toolbar)this.getActivity().getWindow().findViewById(R.id.toolbar);
         if (toolbar != null) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this.getActivity(), R.color.header_title));
            this.getActivity().setActionBar(toolbar);
            this.getActivity().getActionBar().setTitle(this.getString(R.string.support));
            this.getActivity().getActionBar().setHomeButtonEnabled(true);
            this.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
            this.getActivity().getActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
               public void onClick(View arg0) {
                  if (SupportFragment.this.listener != null) {
                     SupportFragment.this.listener.switchToPreviousScreen();
                  }

               }
            });
         }
      }

      return view;
   }

   public void onDetach() {
      super.onDetach();
      this.listener = null;
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      if(item.getItemId() == R.id.menu_home_user_mfa) {
         this.listener.switchToPreviousScreen();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Unregisters the workspace client each time the screen pauses and clears the field.
    */
   public void onPause() {
      super.onPause();
      ModuleRegistry.unregisterClient(this.workspaceClient);
      this.workspaceClient = null;
   }

   /**
    * A denial, temporary or permanent, returns to the previous screen if the fragment is still
    * attached.
    */
   public void onPermissionsDenied(boolean permanently) {
      if(this.isAdded() && this.listener != null) {
         this.listener.switchToPreviousScreen();
      }

   }

   /**
    * Cards are built only while attached. A contact card appears on a WSPE or BES device in PWS
    * mode when phone or email is non-empty. The device-info card is always added, ending with the
    * send-logs button.
    */
   public void onPermissionsGranted() {
      if(this.isAdded() && this.getActivity() != null) {
         String pseDeviceId = PulseUtil.getAndroidDeviceId();
         String osVersion = SettingsUtil.getOSVersion();
         String deviceString = SettingsUtil.getModelName();
         String deviceOEM = SettingsUtil.getModelId();
         String timeZone = SettingsUtil.getTzone();
         String countryCode = SettingsUtil.getCCCode();
         String deviceBuild = SettingsUtil.getDeviceBuild();
         String deviceMSISDN = SettingsUtil.getStoredMSISD();
         String pstndDeviceId = SettingsUtil.getStoredDeviceId();
         if((this.androidWrapper.isWSPEDevice() || this.androidWrapper.isBESDevice()) && this.provisioningMode == ICheckProvisioningMode.ApplicationMode.PWS) {
            String support_phone = this.profileProvider.getSettings().support_phone;
            String support_email = this.profileProvider.getSettings().support_email;
            // With an empty phone and a set email, the card shows the help line and the email row
            // only.
            if((support_phone != null && !support_phone.isEmpty() || support_email != null && !support_email.isEmpty())) {
               Card semicard = this.getHeaderHelper().createCard();
               semicard.setTitle(this.getString(R.string.support_contact));
               this.supportDialog = semicard;
               this.supportDialog.addLine(ItemFactory.titledSubtitle(R.string.support_need_help, ""));
               this.addDetailIfPresent(this.supportDialog, R.string.phone, support_phone);
               this.addDetailIfPresent(this.supportDialog, R.string.email, support_email);
            }
         }

         Card deviceInfoCard = this.getHeaderHelper().createCard();
         deviceInfoCard.setTitle(this.getString(R.string.support_info));
         this.deviceInfoDialog = deviceInfoCard;
         // && binds tighter than ||, so this reads as BES, or WSPE in PWS mode, unlike the contact
         // check above, which requires PWS for both.
         if(this.androidWrapper.isBESDevice() || this.androidWrapper.isWSPEDevice() && this.provisioningMode == ICheckProvisioningMode.ApplicationMode.PWS) {
            this.deviceInfoDialog.addLine(new DetailLine(R.string.server, this.profileProvider.getSettings().server_name));
            this.deviceInfoDialog.addLine(new DetailLine(R.string.space_id, this.androidWrapper.getPrefs().getString("workspaceId", null)));
         }

         // Each detail is added only when non-empty, so missing identifiers or model data leave no
         // blank row; the call order is the on-screen order.
         this.addDetailIfPresent(this.deviceInfoDialog, R.string.device_id, pseDeviceId);
         this.addDetailIfPresent(this.deviceInfoDialog, R.string.msisdn, deviceMSISDN);
         this.addDetailIfPresent(this.deviceInfoDialog, R.string.device_id, pstndDeviceId);
         this.addDetailIfPresent(this.deviceInfoDialog, R.string.os_version, osVersion);
         this.addDetailIfPresent(this.deviceInfoDialog, R.string.app_version_label, "22.6.1 (r899854.8)");
         this.addDetailIfPresent(this.deviceInfoDialog, R.string.device_model, deviceString);
         this.addDetailIfPresent(this.deviceInfoDialog, R.string.device_model_id, deviceOEM);
         this.addDetailIfPresent(this.deviceInfoDialog, R.string.device_build, deviceBuild);
         // The task receives the current activity and the mode-dependent proxies.
         ButtonsLine line = ItemFactory.buttons(R.string.button_send_logs, new SendLogsTask(this.getActivity(), this.androidWrapper, this.profileProvider, this.restProtocol));
         this.deviceInfoDialog.addLine(line);
      }

   }

   /**
    * Forwards the system result to the requester built in setupPermissions; before that runs there
    * is nothing to forward to.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if(this.permissionRequester != null) {
         this.permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }

   /**
    * Enables home only if an action bar exists, such as the toolbar that onCreateView may have
    * installed.
    */
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      if(this.getActivity().getActionBar() != null) {
         this.getActivity().getActionBar().setHomeButtonEnabled(true);
      }

   }

   /**
    * A new requester is built each time a view is created, so returning to this screen runs the
    * request again with the rationale texts set here.
    */
   public void setupPermissions(CardManager headerHelper) {
      PermissionRequester.Builder prBuilder = new PermissionRequester.Builder();
      prBuilder.setPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
      prBuilder.setFragment(this);
      prBuilder.setTitle(this.getString(R.string.grant_permissions_title));
      prBuilder.setRationaleTitle(this.getString(R.string.support_permission_rationale_title));
      prBuilder.setMessage(this.getString(R.string.support_permissions_message));
      prBuilder.setShowRationale(true);
      this.permissionRequester = prBuilder.build();
      this.permissionRequester.request(this);
   }

   /**
    * Older platforms call only this overload; it does the same cast and fails the same way as
    * onAttach(Context).
    */
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      try {
         this.listener = (SupportFragment.PreviousScreenListener)activity;
      } catch (ClassCastException e) {
         logger.error("Actvity must implement SupportFragmentListener. " + e.toString());
         throw new ClassCastException("Actvity must implement SupprtFragmentlistener");
      }
   }

   /**
    * TextUtils.isEmpty treats null and an empty string alike, so both skip the line.
    */
   void addDetailIfPresent(Card card, int titleId, String value) {
      if(!TextUtils.isEmpty(value)) {
         card.addLine(new DetailLine(titleId, value));
      }

   }

   protected CardManager getHeaderHelper() {
      return this.headerHelper;
   }

   /**
    * A subclass may return another layout, but it must still contain psui_cardlist for
    * CardManager.forView.
    */
   protected int getLayoutId() {
      return R.layout.psui_card_fragment_layout;
   }

   static {
      logger = CommonUtils.getCallerLogger();
   }

   /**
    * Implemented by the host activity to leave the support screen.
    */
   public interface PreviousScreenListener {
      void switchToPreviousScreen();
   }
}
