package net.obralix.modules.system;

import com.dorbeno.api.Msg;

/** What the workspace knows of an installed (or absent) package. */
public class PSPackageInfo extends Msg {
    public String package_name;
    public int version_code;
    /** SHA-1 over the package's signing certificates, hex. */
    public String certificate;
    /** Installed from a store (an installer package is recorded). */
    public boolean from_market;
    /**
     * A new PSPackageInfo describes an absent package until installState is set.
     */
    public IAndroidWrapper.AppInstallState installState = IAndroidWrapper.AppInstallState.AppNotInstalled;

    public PSPackageInfo() {
    }

    public PSPackageInfo(String packageName) {
        this.package_name = packageName;
    }

    /**
     * SystemDisabled counts as a system app here but is not in the workspace in isInWorkspace.
     */
    public boolean isSystem() {
        return installState == IAndroidWrapper.AppInstallState.SystemEnabled
                || installState == IAndroidWrapper.AppInstallState.SystemDisabled;
    }

    /** Usable in the workspace: installed, or a system app that is enabled. */
    public boolean isInWorkspace() {
        return installState == IAndroidWrapper.AppInstallState.AppInstalled
                || installState == IAndroidWrapper.AppInstallState.SystemEnabled;
    }
}
