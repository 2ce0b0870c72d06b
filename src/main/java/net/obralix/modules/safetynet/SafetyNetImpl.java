/*
 * Decides whether the device is rooted and tells the client. startCheck() runs local checks first;
 * a hit reports DeviceRooted at once. Otherwise it requests a nonce through the REST protocol,
 * passes the nonce to the SafetyNet wrapper to get a JWS, and posts the JWS back. The server's
 * attestation answer then sets the state. isInProgress is set when a check starts and cleared when
 * a result is reported, and while it is set a connectivity change restarts the check.
 */
package net.obralix.modules.safetynet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.obralix.infra.BaseModuleImpl;
import net.obralix.infra.PSUtils;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.system.IAndroidWrapper;

import org.slf4j.Logger;

/**
 * get the JWS from Safety net APIs and sends to gateway after checking version code.
 */
public class SafetyNetImpl extends BaseModuleImpl<ISafetynet.Client> implements ISafetynet {
    private static final String TAG = "SafetyNet";
    Context mContext;
    /**
     * Starts as DeviceNotRooted and is overwritten only in notifyChange().
     */
    ISafetynet.State mState = ISafetynet.State.DeviceNotRooted;

    private IAndroidWrapper mAndroidWrapper;
    IWorkspaceRestProtocol mRestProtocol;
    /**
     * True from startCheck() until notifyChange(); a failed JWS fetch does not clear it, so the
     * next connectivity change starts the check again.
     */
    boolean isInProgress = false;
    private final static String JWS_LABEL = "getJWS";
    private static Logger mLogger = PSUtils.getClassLogger();

    /**
     * Installing any of these packages makes the local check report rooted; each installed package
     * name is matched exactly.
     */
    List<String> sSearchPackages = Arrays.asList(
            "com.noshufou.android.su",
            "com.thirdparty.superuser",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.zachspong.temprootremovejb",
            "com.ramdroid.appquarantine");

    public SafetyNetImpl(Context context) {
        mContext = context;
        // Each proxy is given a listener, so replies from the wrapper and from the REST protocol
        // arrive through WrapperClient and RestListener.
        mAndroidWrapper = getProxy(IAndroidWrapper.class, new WrapperClient());
        mRestProtocol = getProxy(IWorkspaceRestProtocol.class, new RestListener());
        // Restarts the check on a connectivity change only while a check is still outstanding.
        mAndroidWrapper.registerConnectivityReceiver(new Runnable() {
            public void run() {
                if (isInProgress){
                    startCheck();
                }
            }
        });
    }


    private class WrapperClient extends IAndroidWrapper.DefaultClient {
        /**
         * Any app state change starts a new check, whatever isInProgress is.
         */
        public void onAppStateChanged(IAndroidWrapper.AppStateChanged msg) {
            startCheck();
        }
}


    private class RestListener extends IWorkspaceRestProtocol.ClientAdapter {
        public void onNonceReceived(IWorkspaceRestProtocol.SafetyNetGetResMsg msg) {
            // On success the JWS is posted to the gateway, whose answer arrives later in
            // onAttestationReceived. A failure is only logged and leaves the state and
            // isInProgress unchanged.
            SafetyNetWrapper.Listener listener =
                    new SafetyNetWrapper.Listener() {
                        @Override
                        public void onSuccess(String jws) {
                            mLogger.trace("safetynet : onNonceReceived with jws: " + jws);
                            IWorkspaceRestProtocol.SafetyNetPostReqMsg postMsg = new IWorkspaceRestProtocol.SafetyNetPostReqMsg(jws);
                            mRestProtocol.sendJWS(postMsg);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            if (e instanceof AttestationFailedException) {
                                AttestationFailedException exception = (AttestationFailedException) e;
                                mLogger.trace("safetynet : onAttestationReceived: Error Code: " + exception.getmErrorcode() + ", " + exception.getmErrorMessage());
                                e.printStackTrace();
                            } else if (e instanceof GAPIClientFailedException) {
                                e.printStackTrace();
                            }
                        }
                    };

            byte[] nonce = msg.nonce;
            // false means attestation could not start; nothing more happens until another trigger
            // restarts the check.
            if (!mSafetyNetWrapper.getJws(mContext, nonce, listener)) {
                mLogger.trace("The SafetyNet Attestation API is not available.");
            }
        }

        public void onAttestationReceived(IWorkspaceRestProtocol.SafetyNetPostResMsg msg) {
            mLogger.debug( " safetynet : onAttestationReceived: " + msg.attestation_ok + " in state "+ mState );
            // attestation_ok true maps to DeviceNotRooted and false to DeviceRooted.
            notifyChange(msg.attestation_ok);
        }
    }
    protected SafetyNetWrapper mSafetyNetWrapper = new SafetyNetWrapper();

    @Override
    public void startCheck() {
        mLogger.debug("safetynet : startcheck in mode " + mState + " in progress = " + isInProgress);
        // Set before the checks so that a connectivity change during the nonce round trip restarts
        // the check.
        isInProgress=true;
        boolean rooted = grandmaTestingIsRooted();
        // A local hit skips the server round trip and reports rooted directly.
        if (rooted){
            notifyChange(false);
        }
        else{
            mLogger.trace(TAG, "StartCheck: checking Safetynet Feature for this Build :" + SettingsUtil.getOSVersion() + ", Version Code: "+ Build.VERSION.SDK_INT);
            mRestProtocol.getNonce();
        }

    }

    /**
     * Returns true at the first sign found, checked in this order: test-keys build tags, a listed
     * package, Superuser.apk, /system/su, an su entry one or two levels under /system, and finally
     * whether "su" can be executed. Only an IOException from that last exec yields false.
     */
    public boolean grandmaTestingIsRooted() {
        String buildTags = Build.TAGS;

        if (buildTags != null && buildTags.contains("test-keys")) {
            mLogger.debug("safetynet buildTags contain test keys");
            return true;
        }

        // GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data.
        List<PackageInfo> packageList = mContext.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo p: packageList){
            if (sSearchPackages.contains(p.packageName)) {
                mLogger.debug( "safetynet su packages contain " + p.packageName);
                return true;
            }
        }

        File superUserApkFile = new File("/system/app/Superuser.apk");
        if (superUserApkFile.exists()) {
            mLogger.debug( "safetynet :/system/app/Superuser.apk exists");
            return true;
        }

        File binSu = new File("/system/su");
        if (binSu.exists()) {
            mLogger.debug( "safetynet :/system/su exists");
            return true;
        }

        File systemFile = new File("/system");
        String[] fileNames = systemFile.list();

        if (fileNames != null && fileNames.length > 0) {
            // For each entry directly under /system, tests <entry>/su, for example
            // /system/xbin/su, then <entry>/<child>/su one level deeper.
            for (int i = 0; i < fileNames.length; i++) {
                File xFile = new File(systemFile, fileNames[i]);
                File xbinSu = new File(xFile, "su");
                if (xbinSu.exists()) {
                    return true;
                }
                String[] innerFileNames = xFile.list();
                if (innerFileNames != null && innerFileNames.length > 0) {
                    for (int k = 0; k < innerFileNames.length; k++) {
                        File xinnerFile = new File(new File(xFile, innerFileNames[k]), "su");
                        if (xinnerFile.exists()) {
                            mLogger.debug( "safetynet : su exists");
                            return true;
                        }
                    }
                }
            }
        }

        // if I got this far then its not identified that Grandma is testing
        // so try one last check - whether su can be run at all
        try {
            // Any process that starts counts as root; its exit status is not examined.
            Runtime.getRuntime().exec("su");
            mLogger.debug("su is executable");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps the boolean to a state, notifies the client, then clears isInProgress so connectivity
     * changes stop restarting the check.
     */
    private void notifyChange(boolean ok) {
        if (ok) {
            mState = ISafetynet.State.DeviceNotRooted;
        }
        else{
            mState = ISafetynet.State.DeviceRooted;
        }
        mLogger.debug("safetynet : notifyChange: state is " + mState);
        ISafetynet.SafetyNetStateChangeMsg msg = new ISafetynet.SafetyNetStateChangeMsg(mState);
        getClient().onDeviceRootAccessChange(msg);
        isInProgress=false;
    }
}
