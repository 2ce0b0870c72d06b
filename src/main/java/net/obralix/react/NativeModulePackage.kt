/*
 * Registers the app's native code with React Native: the view managers behind two web views and
 * the native modules that JavaScript can call. React Native calls both methods when it builds a
 * React instance, so these lists decide what the JavaScript side can reach. Most entries come from
 * getInstance accessors, and some of those accessors take the context. WebLoginView and
 * ConnectionApiService are instead built directly from the context on every call.
 */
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
     * Both view managers get the same application context, and the wildcard list type matches the
     * signature ReactPackage requires.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<out View, out ReactShadowNode<*>>> {
        return listOf<ViewManager<out View, out ReactShadowNode<*>>>(
                WebLoginView(reactContext),
                WebEnrollmentView.getInstance(reactContext)
        )
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Modules are registered in the order they are added, and each one is expected to report a
        // name that no other module in this list uses.
        val modules: MutableList<NativeModule> = ArrayList()
        modules.add(LoginControl.getInstance())
        modules.add(ConnectionApiService(reactContext))
        modules.add(ConstantsApiService.getInstance())
        modules.add(ConnectionEventEmitter.getInstance())
        modules.add(ConnectionStatusEvent.getInstance())
        modules.add(LoginControlEventEmitter.getInstance())
        modules.add(EnumManager.getInstance())
        modules.add(ErrorManager.getInstance())
        modules.add(ZTAManager.getInstance(reactContext))
        modules.add(AppManager.getInstance(reactContext))
        modules.add(ZTAEventEmitter.getInstance())
        modules.add(LogApiService.getInstance(reactContext))
        return modules
    }
}
