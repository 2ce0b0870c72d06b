package net.obralix.react

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.obralix.appmanager.AppManager
import com.obralix.connectionapiservice.ConnectionApiService
import com.obralix.connectioneventemitter.ConnectionEventEmitter
import com.obralix.connectionstatuseventemitter.ConnectionStatusEvent
import com.obralix.constantsapiservice.ConstantsApiService
import com.obralix.enummanager.EnumManager
import com.obralix.errormanager.ErrorManager
import com.obralix.logapiservice.LogApiService
import com.obralix.logincontrol.LoginControl
import com.obralix.logincontroleventemitter.LoginControlEventEmitter
import com.obralix.webenrollmentview.WebEnrollmentView
import com.obralix.webloginview.WebLoginView
import com.obralix.ztaeventemitter.ZTAEventEmitter
import com.obralix.ztamanager.ZTAManager

class NativeModulePackage : ReactPackage {
    /**
     * WebEnrollmentView comes from getInstance, so one view manager may be shared across React
     * contexts, while WebLoginView is created anew each call.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<out View, out ReactShadowNode<*>>> {
        return listOf<ViewManager<out View, out ReactShadowNode<*>>>(
                WebLoginView(reactContext),
                WebEnrollmentView.getInstance(reactContext)
        )
    }

    /**
     * Every module exposed to JavaScript is registered here; a module left out of this list cannot
     * be reached from the JS side.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()
        // Most modules come from getInstance, so recreating the React context reuses them rather
        // than building new ones.
        val mLoginControl = LoginControl.getInstance()
        modules.add(mLoginControl)
        // ConnectionApiService is the one module constructed fresh per call, bound to the given
        // context.
        val mLoginControlEvent = ConnectionApiService(reactContext)
        modules.add(mLoginControlEvent)
        val mconstantsApiScvice = ConstantsApiService.getInstance()
        modules.add(mconstantsApiScvice)
        val mConnectionEventEmitter = ConnectionEventEmitter.getInstance()
        modules.add(mConnectionEventEmitter)
        val mConnectionStatusEvent = ConnectionStatusEvent.getInstance()
        modules.add(mConnectionStatusEvent)
        val mLoginControlEventEmitter = LoginControlEventEmitter.getInstance()
        modules.add(mLoginControlEventEmitter)
        val mEnumMgr = EnumManager.getInstance()
        modules.add(mEnumMgr)
        val mErrorMgr = ErrorManager.getInstance()
        modules.add(mErrorMgr)
        // These getInstance calls take the context, so the instance may hold the first context
        // passed in.
        val mZTAMgr = ZTAManager.getInstance(reactContext)
        modules.add(mZTAMgr)
        val mAppMgr = AppManager.getInstance(reactContext)
        modules.add(mAppMgr)
        val mZTAEventEmitter = ZTAEventEmitter.getInstance()
        modules.add(mZTAEventEmitter)
        val mLogApiService = LogApiService.getInstance(reactContext)
        modules.add(mLogApiService)
        return modules
    }
}
