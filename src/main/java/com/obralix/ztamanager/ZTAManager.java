package com.obralix.ztamanager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obralix.errormanager.Errors;

import net.obralix.components.ComponentRegistry;
import net.obralix.connection.ZtaManagerImpl;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;

/**
 * ZTA connection control for JS: removes a ZTA connection (logout and unenrolment of the device) and
 * cancels an enrolment check in progress, through {@link ZtaManagerImpl}.
 */
public class ZTAManager extends ReactContextBaseJavaModule {
    private static ZTAManager ztaManager;
    private final ZtaManagerImpl ztaApi;

    public static ZTAManager getInstance(ReactApplicationContext reactContext) {
        if (ztaManager == null) {
            ztaManager = new ZTAManager(reactContext);
        }
        return ztaManager;
    }

    private ZTAManager(ReactApplicationContext reactContext) {
        super(reactContext);
        IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        ztaApi = new ZtaManagerImpl(androidWrapper, ComponentRegistry.getInstance().createConnectionProfileStore());
    }

    @Override
    public String getName() {
        return "ZTAManager";
    }

    @ReactMethod
    public void deleteZTAConnection(String connIdOrName, Promise promise) {
        if (getCurrentActivity() == null) {
            promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()), "");
            return;
        }
        try {
            ztaApi.unenroll(getCurrentActivity(), connIdOrName, new ZtaManagerImpl.UnenrollListener() {
                @Override
                public void onSuccess() {
                    promise.resolve(Errors.GENERAL_SUCCESS.getValue());
                }

                @Override
                public void onFailure() {
                    promise.reject(String.valueOf(Errors.CONNECTION_ERROR_INVALIDIDORNAME.getValue()), "");
                }
            });
        } catch (Exception e) {
            promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()), "");
        }
    }

    @ReactMethod
    public void cancelEnrollment(Promise promise) {
        ztaApi.cancel();
        promise.resolve(Errors.GENERAL_SUCCESS.getValue());
    }
}
