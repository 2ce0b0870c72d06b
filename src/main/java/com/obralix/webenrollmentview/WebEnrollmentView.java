/*
 * Manages a full-screen WebView for web enrollment and relays enrollment progress to JavaScript.
 * getInstance lazily builds one CppProxy, storing the React application context in a static field
 * first; createViewInstance then creates the WebView and an EnrollmentController bound to it with
 * the proxy as listener. Setting a non-empty enrollmentURL prop asks that controller to load, and
 * its callbacks are turned into loader and completion events sent through ZTAEventEmitter. The
 * proxy also carries a native handle that is released at most once.
 */
package com.obralix.webenrollmentview;

import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obralix.errormanager.Errors;
import com.obralix.ztaeventemitter.ZTAEventEmitter;

import java.util.concurrent.atomic.AtomicBoolean;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.components.ComponentRegistry;
import net.obralix.enrollment.EnrollmentController;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.obralix.R;

public abstract class WebEnrollmentView extends SimpleViewManager<WebView> {
    public static final String WEB_ENROLLMENT_VIEW = "WebEnrollmentView";
    private static WebEnrollmentView webEnrollmentView;
    private static final String TAG = "WebEnrollmentView";
    /**
     * Later calls return the first instance and ignore their argument, so the context captured on
     * the first call is the one used.
     */
    public static WebEnrollmentView getInstance(ReactApplicationContext reactApplicationContext) {
        if(webEnrollmentView == null) {
            webEnrollmentView = WebEnrollmentView.CppProxy.create(reactApplicationContext);
        }
        return webEnrollmentView;
    }
    public static final class CppProxy extends WebEnrollmentView implements EnrollmentController.EnrollmentListener{

        /**
         * getAndSet flips this once, so an explicit destroy followed by finalize calls
         * nativeDestroy only one time.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private EnrollmentController ztaController;
        /**
         * Static, so every instance shares the context set by the last
         * create(ReactApplicationContext) call; create() alone leaves it unchanged.
         */
        private static ReactApplicationContext context;
        private String enrollmentUrl;
        private IAndroidWrapper mAndroidWrapper = ModuleRegistry.getProxy(JunosApplication.getApplication(), IAndroidWrapper.class, null);
        private final long nativeRef;

        // Instance created on the Java side, without a native peer
        private CppProxy()
        {
            nativeRef = 0L;
        }

        private CppProxy(long nativeRef)
        {
            // Zero is reserved for instances without a native peer, so a native-backed instance
            // must carry a real handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public static CppProxy create()
        {
            return new CppProxy();
        }

        public static WebEnrollmentView create(ReactApplicationContext reactApplicationContext){
            context = reactApplicationContext;
            return create();
        }
        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            if (!destroyed.getAndSet(true))
                nativeDestroy(nativeRef);
        }

        @Override
        protected void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        protected WebView createViewInstance(ThemedReactContext reactContext) {
            WebView enrollmentWebView = new WebView(reactContext);
            enrollmentWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            // The controller is replaced each time a view is created, so later enrollmentURL
            // updates drive the most recently created WebView.
            ztaController = new EnrollmentController(context,enrollmentWebView,this);
            return enrollmentWebView;
        }

        @ReactProp(name = "enrollmentURL")
        public void setProps(WebView webView, String enrollmentURL) {
            this.enrollmentUrl = enrollmentURL;
            // Only emptiness is checked here; loadEnrollmentUrl takes no argument, and
            // createViewInstance must already have set ztaController.
            if (this.enrollmentUrl != null && !this.enrollmentUrl.isEmpty()) {
                ztaController.loadEnrollmentUrl();
            }
        }

        @Override
        public void starProgressBar() {
            Log.d(TAG, "showLoaderView: ");
            // Sends status true with the localized loading text on the same event name
            // hideLoaderView uses, so one JavaScript listener toggles the loader.
            String loaderMessage = ComponentRegistry.getString(R.string.loading);
            WritableMap params = Arguments.createMap();
            params.putBoolean("status", true);
            params.putString("localizedMessage", loaderMessage);
            ZTAEventEmitter.getInstance().sendEvent("LoginEventShowOrHideLoaderView",params);
        }

        @Override
        public void hideLoaderView() {
            Log.d(TAG, "hideLoaderView: ");
            WritableMap params = Arguments.createMap();
            params.putBoolean("status", false);
            params.putString("localizedMessage", "");
            ZTAEventEmitter.getInstance().sendEvent("LoginEventShowOrHideLoaderView",params);
        }

        @Override
        public String getName() {
            return WEB_ENROLLMENT_VIEW;
        }

        @Override
        public void enrollmentCompleted() {
            hideLoaderView();
            // The stored profile id defaults to 0 when absent; enrollment counts as successful
            // only if the application can resolve that id to a profile, otherwise the failure path
            // runs with a fixed message.
            long sdpProfileId = mAndroidWrapper.getPrefs().getLong("sdpProfileId", 0);
            if ( JunosApplication.getApplication().getProfile(sdpProfileId) != null) {
                String connectionName = JunosApplication.getApplication().getZTAConnName();
                Log.d(TAG, "OnEnrollmentCompleted sending connectionName to RN layer" + connectionName);
                WritableMap params = Arguments.createMap();
                // Success and failure share the ztaEventEnrollmentCompleted event, so JavaScript
                // tells them apart by the numeric status.
                params.putInt("status", Errors.GENERAL_SUCCESS.getValue());
                params.putString("connectionName", connectionName);
                ZTAEventEmitter.getInstance().sendEvent("ztaEventEnrollmentCompleted", params);
            } else {
                enrollmentFailed("Failed enroll");
            }
        }

        @Override
        public void enrollmentFailed(String errorMesage) {
            hideLoaderView();
            WritableMap params = Arguments.createMap();
            // Unlike the success payload, this one carries localizedMessage instead of
            // connectionName.
            params.putInt("status", Errors.CONNECTION_ERROR_GENERALERROR.getValue());
            params.putString("localizedMessage", errorMesage);
            ZTAEventEmitter.getInstance().sendEvent("ztaEventEnrollmentCompleted", params);
        }
    }
}
