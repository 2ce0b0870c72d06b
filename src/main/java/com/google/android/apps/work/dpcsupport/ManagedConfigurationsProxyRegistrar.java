/*
 * Checks that the proxy service is declared for this app and then turns the proxy on by storing
 * the admin component through ManagedConfigurationsProxyHandler.enableProxy. Both constructor
 * arguments are required and are checked when the object is built.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/**
 * A helper class to register the {@link ManagedConfigurationsProxy} service and enable its message
 * handler. Make sure {@link ManagedConfigurationsProxy} is included in the device management
 * controller's {@code AndroidManifest.xml} file.
 */
@TargetApi(21)
public class ManagedConfigurationsProxyRegistrar {
  private static final String TAG = "dpcsupport";

  private final Context context;
  private final ComponentName adminComponent;

  public ManagedConfigurationsProxyRegistrar(Context context, ComponentName adminComponent) {
    if (context == null) {
      throw new NullPointerException("Context cannot be null");
    }
    if (adminComponent == null) {
      throw new NullPointerException("Admin component cannot be null");
    }
    this.context = context;
    this.adminComponent = adminComponent;
  }

  public void register() {
    // When PermissionChecker reports the service missing, the same message is logged and then
    // thrown as IllegalStateException. The admin component is then not stored, so the handler
    // keeps ignoring incoming messages.
    if (!new PermissionChecker(context, adminComponent, new DeviceAdminChecker(context)).hasService(
        "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy")) {
      Log.e(TAG, String.format("Missing service %s in manifest.",
          "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy"));
      throw new IllegalStateException(String.format("Missing service %s in manifest.",
          "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy"));
    }
    ManagedConfigurationsProxyHandler.enableProxy(context, adminComponent);
  }
}
