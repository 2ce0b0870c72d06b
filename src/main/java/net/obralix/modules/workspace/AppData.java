package net.obralix.modules.workspace;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the apps screen shows it: icon, label and package name.
 */
public class AppData {
    /**
     * No validation is done here. Every field stays null until its setter runs, so readers must
     * allow for a missing icon, label or package name.
     */
    private Drawable appIcon;
    private String appName;
    private String appPackageName;

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }
}
