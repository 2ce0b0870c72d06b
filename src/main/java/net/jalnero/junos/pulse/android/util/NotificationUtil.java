package net.jalnero.junos.pulse.android.util;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;


import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's status-bar notifications, all on the channel "vpn_notification_channels". The
 * "pulse" notifications (VPN state, alerts) are also kept in a list that PulseNotificationActivity
 * shows, each with a priority level: above 2 is an alert, 1..2 a notification.
 */
public class NotificationUtil {
    private static final String NOTIFICATION_ACTIVITY = "net.jalnero.junos.pulse.android.ui.PulseNotificationActivity";
    private static final String RISK_SCORE_ACTIVITY = "net.jalnero.junos.pulse.android.ui.RiskScoreViolationActivity";
    public static final String CHANNEL_ID = "vpn_notification_channels";
    public static final String PULSENOTIFICATION = "net.jalnero.junos.pulse.android.PULSENOTIFICATION";
    public static final int VPN_STATUS_NOTIFICATION_ID = 574136;
    public static final int ON_DEMAND_NOTIFICATION_ID = 574135;
    public static final int VPN_ERROR_NOTIFICATION_ID = 574137;
    public static final int LOGIN_NOTIFICATION_ID = 8880;
    public static final int FAILOVER_NOTIFICATION_ID = 574139;
    public static final int REMEDIATION_HC_NOTIFICATION_ID = 574140;
    public static final int RISK_SCORE_NOTIFICATION_ID = 574141;

    /** 0: the notification screen closes when empty; 1: it stays open. */
    private static int sNotificationOption = 0;
    /** id -> priority level of the pulse notifications now shown */
    private static final Map<Integer, Integer> sActive = new LinkedHashMap<>();

    private static NotificationManager manager(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_DEFAULT));
        }
        return nm;
    }

    private static int icon(Context context) {
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : android.R.drawable.stat_sys_warning;
    }

    private static PendingIntent activityIntent(Context context, Intent intent, int requestCode) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void post(Context context, int id, int iconResId, String title, String text, PendingIntent pi) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconResId)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (pi != null) b.setContentIntent(pi);
        manager(context).notify(id, b.build());
    }

    private static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static void showVpnNotification(Context context, int id, int iconResId, String title, String message) {
        post(context, id, iconResId, title, message,
                activityIntent(context, new Intent().setClassName(context, NOTIFICATION_ACTIVITY), id));
        synchronized (sActive) { sActive.put(id, 3); }
    }

    public static void showVpnErrorNotification(Context context, String message) {
        showVpnNotification(context, VPN_ERROR_NOTIFICATION_ID, icon(context), appName(context), message);
    }

    /** Adds a pulse notification to the list (the VPN status one shows the FIPS mode when fips is 1). */
    public static void addPulseNotification(Context context, int id, int fips) {
        String text = id == VPN_STATUS_NOTIFICATION_ID
                ? (fips == 1 ? "VPN connected (FIPS mode)" : "VPN connected")
                : "On-demand VPN is active";
        post(context, id, icon(context), appName(context), text,
                activityIntent(context, new Intent().setClassName(context, NOTIFICATION_ACTIVITY), id));
        synchronized (sActive) { sActive.put(id, 1); }
        context.sendBroadcast(new Intent(PULSENOTIFICATION).setPackage(context.getPackageName()));
    }

    public static void removePulseNotification(Context context, int id) {
        cancelPulseNotification(context, id);
        context.sendBroadcast(new Intent(PULSENOTIFICATION).setPackage(context.getPackageName()));
    }

    public static void cancelPulseNotification(Context context, int id) {
        manager(context).cancel(id);
        synchronized (sActive) { sActive.remove(id); }
    }

    /** Cancels every pulse notification. */
    public static void cancelPulseNotification(Context context) {
        List<Integer> ids;
        synchronized (sActive) { ids = new ArrayList<>(sActive.keySet()); }
        for (int id : ids) cancelPulseNotification(context, id);
    }

    /** Re-posts the pulse notifications that are still listed (after the screen changed them). */
    public static void updateNotification(Context context) {
        context.sendBroadcast(new Intent(PULSENOTIFICATION).setPackage(context.getPackageName()));
    }

    /** The ids of the listed pulse notifications, ended by -1 (the screen reads one past each id). */
    public static int[] getListNotifications(Context context) {
        synchronized (sActive) {
            int[] ids = new int[sActive.size() + 1];
            ids[sActive.size()] = -1;
            int i = 0;
            for (int id : sActive.keySet()) ids[i++] = id;
            return ids;
        }
    }

    public static int getPriorityLevelFromId(int id) {
        synchronized (sActive) {
            Integer level = sActive.get(id);
            return level == null ? 0 : level;
        }
    }

    public static int getNotificationOption() {
        return sNotificationOption;
    }

    /** The text shown for a failure: its message, else its class name. */
    public static String getMessage(Throwable t) {
        if (t == null) return "";
        String m = t.getLocalizedMessage();
        return m != null ? m : t.getClass().getSimpleName();
    }

    /** True when no activity of the app is in the foreground. */
    public static boolean isApplicationInTheBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static void showRiskScoreViolationNotification(Context context, String htmlContent) {
        Intent i = new Intent().setClassName(context, RISK_SCORE_ACTIVITY)
                .putExtra("RISK_SCORE_VIOLATION_HTML_CONTENT", htmlContent);
        post(context, RISK_SCORE_NOTIFICATION_ID, icon(context), appName(context),
                "Access was limited by the risk score.", activityIntent(context, i, RISK_SCORE_NOTIFICATION_ID));
    }

    public static void cancelRiskScoreViolationNotification(Context context) {
        manager(context).cancel(RISK_SCORE_NOTIFICATION_ID);
    }

    /** Posts the intent as a notification (Android 10 keeps apps in the background from starting activities). */
    public static void setNotificationForQ(Context context, Intent intent, int id, int iconResId, int titleResId, int textResId) {
        post(context, id, iconResId, context.getString(titleResId), context.getString(textResId),
                activityIntent(context, intent, id));
        if (id == LOGIN_NOTIFICATION_ID || id == REMEDIATION_HC_NOTIFICATION_ID) {
            synchronized (sActive) { sActive.put(id, 3); }
        }
    }

    public static boolean isRemediationMessageVisible(Context context) {
        for (StatusBarNotification n : manager(context).getActiveNotifications()) {
            if (n.getId() == REMEDIATION_HC_NOTIFICATION_ID) return true;
        }
        return false;
    }

    public static void cancelRemediationHCNotification(Context context) {
        cancelPulseNotification(context, REMEDIATION_HC_NOTIFICATION_ID);
    }

    public static void cancelLoginNotification(Context context) {
        cancelPulseNotification(context, LOGIN_NOTIFICATION_ID);
    }
}
