package app

import com.dalnetro.asonlineapp.NotificationTopicsModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers the app's own native modules with the React host: "NotificationTopics". */
class AppReactPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(NotificationTopicsModule(reactContext))
}
