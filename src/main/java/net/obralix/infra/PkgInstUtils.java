/*
 * Checks whether an APK file can be installed over what is already on the device, and lists the
 * content providers of installed packages. initWithContext must run before getInstance returns
 * anything but null. checkPackageBeforeInstall reads the archive through PackageManager and
 * returns OK when the package is not installed. Otherwise it runs getCheckPackageForUpgrade, which
 * checks signature, version code, package name and shared user id in that order and returns the
 * first failure as a CheckPackageInstallResult. compareArchiveSignatures compares two APK files
 * and returns an int code.
 */
package net.obralix.infra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

@SuppressLint("NewApi")
public class PkgInstUtils {
    private Context mContext;
    private static PkgInstUtils sInstance;

    /**
     * Set during class loading, so the stack walk in PSUtils names this logger PkgInstUtils.
     */
    private static Logger logger = PSUtils.getClassLogger();


    public static synchronized void initWithContext(Context context) {
        // Only the first context is kept, and later calls with another context are ignored.
        if (sInstance == null) {
            logger.trace("creating instance");
            sInstance = new PkgInstUtils(context);
        }
    }

    public static synchronized PkgInstUtils getInstance() {
        // Returns null until initWithContext has run.
        return sInstance;
    }

    private static boolean mIsInstaller = false;

    private PkgInstUtils(Context context) {
        mContext = context;
    }


    public CheckPackageInstallResult checkPackageBeforeInstall(Context context,
                                                               String filePath,
                                                               String installerPkg) {
        logger.trace("checkPackageBeforeInstall: %s", filePath);

        // check for a file URL
        final String header = "file:///";
        if (filePath.startsWith(header)) {
            filePath = filePath.substring(header.length() - 1);
            logger.trace("normalized to : " + filePath);
        }

        CheckPackageInstallResult result = CheckPackageInstallResult.OK;

        // check the file is readable.
        PackageManager pm = context.getPackageManager();
        File file = new File(filePath);
        // A missing or unreadable file is reported as InvalidApk, the same as a file that fails to
        // parse.
        if (!file.canRead()) {
            logger.warn("not found: " + filePath);
            return CheckPackageInstallResult.InvalidApk;
        }

        // check that its a real package, validate the signatures
        PackageInfo archivePackageInfo;
        // Below API 4 no check is made at all, and OK is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
            archivePackageInfo = pm.getPackageArchiveInfo(filePath,
                    PackageManager.GET_SIGNATURES | PackageManager.GET_PROVIDERS);
            if (archivePackageInfo == null) {
                return CheckPackageInstallResult.InvalidApk;
            }
        } else {
            return result;
        }

        // get the installed package signatures...
        PackageInfo installedPackageInfo =
                getPackageInfoWithSig(pm, archivePackageInfo.packageName);

        // its new, we're ok
        if (installedPackageInfo == null) {
            // A package name that is not installed means a fresh install, so there is no old copy
            // to compare against.
            return CheckPackageInstallResult.OK;
        }

        // upgrade, verify
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // On API levels below 5, an installed package still yields OK without the upgrade
            // checks.
            result = getCheckPackageForUpgrade(installedPackageInfo, archivePackageInfo);
        }

        if (result != CheckPackageInstallResult.OK) {
        }
        return result;
    }


    public static int compareArchiveSignatures(Context context, File apk1, File apk2) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi1 = pm.getPackageArchiveInfo(apk1.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo pi2 = pm.getPackageArchiveInfo(apk2.getPath(), PackageManager.GET_SIGNATURES);
        int result;
        Signature[] fs1;
        // Return codes are: -1 when the first archive can't be read or has no signatures; -2 when
        // the second archive can't be read or has no signature array; -3 when no signature of the
        // first matches one of the second; 0 on a match. Below API 14 the signature check always
        // passes.
        if (pi1 != null && (fs1 = pi1.signatures) != null && fs1.length != 0) {
            if (pi2 == null || pi2.signatures == null || fs1.length == 0) {
                result = -2;
            } else if (!checkSignature(pi1, pi2)) {
                result = -3;
            } else {
                result = 0;
            }
        } else {
            result = -1;
        }

        logger.debug("compareArchiveSignatures %s %s", apk1, apk2);
        return result;
    }

    public CheckPackageInstallResult getCheckPackageForUpgrade(PackageInfo oldPackageInfo,
                                                        PackageInfo archivePackageInfo) {
        if (archivePackageInfo == null) {
            logger.warn("null package info");
            return CheckPackageInstallResult.InvalidApk;
        }


        // oldPackageInfo may be null. In that case each check below passes as long as the archive
        // carries a signature.
        String oldPackageName = oldPackageInfo == null ? null : oldPackageInfo.packageName;
        String packageName = archivePackageInfo.packageName;


        // check the signatures
        if (!checkSignature(archivePackageInfo, oldPackageInfo)) {
            return CheckPackageInstallResult.BadSignature;
        }

        // check the new version is not lower than the old one
        if (!checkVersionCodes(archivePackageInfo, oldPackageInfo)) {
            logger.trace("version code downgrade ");
            return CheckPackageInstallResult.VersionDowngrade;
        }

        // check package name
        if (!checkPackageName(archivePackageInfo, oldPackageName)) {
            return CheckPackageInstallResult.PackageNameMismatch;
        }

        // check the sharedUserId
        log("new shareduid=" + archivePackageInfo.sharedUserId +
                " -- old shareduid=" + (oldPackageInfo == null ? "none" : oldPackageInfo.sharedUserId));
        // Two null ids count as equal, so an archive without a shared user id passes only if the
        // installed package had none either.
        if (oldPackageInfo != null &&
                !equals(archivePackageInfo.sharedUserId,
                        oldPackageInfo.sharedUserId)) {
            return CheckPackageInstallResult.ChangedSharedUid;
        }

        // looks ok
        return CheckPackageInstallResult.OK;
    }


    private static boolean checkPackageName(PackageInfo newPackageInfo,
                                            String oldPackageName) {

        // A null or empty old name gives nothing to compare against, so it counts as a match.
        if (TextUtils.isEmpty(oldPackageName)) {
            return true;
        }
        return (newPackageInfo != null) ?
                oldPackageName.equals(newPackageInfo.packageName) :
                false;
    }


    private static boolean checkVersionCodes(PackageInfo newPackageInfo,
                                             PackageInfo oldPackageInfo) {
        if (newPackageInfo == null || oldPackageInfo == null) {
            return true;
        }

        // Equal version codes pass. For example, 12 over an installed 12 is accepted, but 11 over
        // 12 gives VersionDowngrade.
        if (newPackageInfo.versionCode < oldPackageInfo.versionCode) {
            log("version code of new package (%d) is lower then the installed one (%d)",
                    newPackageInfo.versionCode, oldPackageInfo.versionCode);
            return false;
        }

        return true;
    }


    public static boolean equals(String a, String b) {
        // Null-tolerant equality: two nulls are equal, and a null against a non-null is not.
        return a == null ? b == null : a.equals(b);
    }

    private static boolean checkSignature(PackageInfo newPackageInfo,
                                          PackageInfo oldPackageInfo) {

        // Below API 14 every signature check passes without looking at the arrays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // get the signatures array for the archive and check nullness!!!
            Signature[] archiveSignatures = newPackageInfo.signatures;
            // An archive with no signatures fails, even as a new install.
            if (archiveSignatures == null || archiveSignatures.length == 0) {
                logger.trace("no signature for " + newPackageInfo.packageName);
                return false;
            }

            // is this new package
            if (oldPackageInfo == null) {
                return true;
            }

            // accept if any of the new package signatures matches an installed one
            for (Signature s1 : archiveSignatures) {
                log("signature = " + oldPackageInfo.signatures);
                for (Signature s2 : oldPackageInfo.signatures) {
                    if (s1.equals(s2)) {
                        return true;
                    }
                }
            }
            return false;

        }
        return true;
    }

    private static PackageInfo getPackageInfoWithSig(PackageManager pm, String packageName) {
        try {
            // On API 4 and below, GET_ACTIVITIES is requested instead, so signatures are not
            // filled in. NameNotFoundException means the package is not installed and maps to
            // null.
            return Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT ?
                    pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES) :
                    pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public enum CheckPackageInstallResult {
        OK,
        InvalidApk,
        BadSignature,
        ChangedSharedUid,
        ConflictAuthority,
        PackageNameMismatch,
        VersionDowngrade,
        SdkVersionMismatch,
        VersionSmallerThanPolicy
    }

    private static void log(String msg, Object... args) {
        // Formatting runs only when arguments are given, so a plain message containing % is logged
        // unchanged.
        if (args.length > 0) {
            msg = String.format(msg, args);
        }
        logger.debug(msg);
    }

    public static List<ProviderInfo> queryContentProviders(
            PackageManager pm, int flags) {
        // Flags 0 lists every installed package without its components, so each one is queried
        // again with GET_PROVIDERS added to the caller's flags.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        List<ProviderInfo> list = new ArrayList<>();

        for (PackageInfo packageInfo : packages) {
            PackageInfo packageInfoWithProviders = null;
            try {
                packageInfoWithProviders =
                        pm.getPackageInfo(packageInfo.packageName,
                                flags | PackageManager.GET_PROVIDERS);
                if (packageInfoWithProviders != null && packageInfoWithProviders.providers != null) {
                    for (ProviderInfo info : packageInfoWithProviders.providers) {
                        // A provider is kept only if it has both an authority and a class name,
                        // and it must be enabled unless the caller asked for disabled components
                        // too.
                        if (info.authority != null && info.name != null &&
                                (info.isEnabled() || (flags & PackageManager.MATCH_DISABLED_COMPONENTS) != 0)) {
                            list.add(info);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package removed between the two queries is logged and skipped, and the rest of
                // the scan continues.
                logger.error("package " + packageInfo.packageName + " not found. " + e.getMessage());
            }
        }
        return list;
    }
}
