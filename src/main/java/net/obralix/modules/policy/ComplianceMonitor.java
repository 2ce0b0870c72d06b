/*
 * In a managed profile, watches the global USB debugging setting and asks the policy module to
 * re-check compliance on every change. The constructor gets the policy and Android wrapper
 * proxies, then registers an observer whose callback uses the outer instance's policy proxy.
 */
package net.obralix.modules.policy;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import net.obralix.infra.BaseModuleImpl;
import net.obralix.modules.system.IAndroidWrapper;

public class ComplianceMonitor extends BaseModuleImpl<IComplianceMonitor.Client>
    implements IComplianceMonitor {
  private IPolicy mPolicy;
  private IAndroidWrapper mAndroidWrapper;
  private Context mContext;

  public ComplianceMonitor(Context context) {
    mContext = context;
    mPolicy = getProxy(IPolicy.class, null);
    mAndroidWrapper = getProxy(IAndroidWrapper.class, null);
    // Only managed profiles register the observer; otherwise the monitor does nothing after
    // construction.
    if (mAndroidWrapper.isManagedProfile()) {
      // Re-check compliance whenever the USB debugging setting changes.
      context.getApplicationContext().getContentResolver().registerContentObserver(Uri.parse("content://settings/global/adb_enabled"),
          true, new SettingsContentObserver(new Handler(), mContext.getApplicationContext()));
    }
  }

  public class SettingsContentObserver extends ContentObserver {

    Context context;

    public SettingsContentObserver(Handler handler, Context c) {
      super(handler);
      context = c;
    }

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      // Runs on the constructing thread's looper via the constructor's Handler; selfChange is
      // ignored.
      mPolicy.checkComplianceActionRequired();
    }
  }
}
