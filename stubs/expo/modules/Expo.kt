/*
 * Stand-in for Expo's host factory, activity delegate wrapper and application lifecycle
 * dispatcher. Expo's modules run on React Native, which cannot load on the JVM. The dispatcher
 * keeps what it was handed, where Expo would pass it on to its packages' listeners.
 */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
    fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
        ReactHost(context, packageList)
}

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

object ApplicationLifecycleDispatcher {
    var createdApplication: Application? = null
        private set
    var lastConfiguration: Configuration? = null
        private set

    fun onApplicationCreate(application: Application) {
        createdApplication = application
    }

    fun onConfigurationChanged(application: Application, newConfig: Configuration) {
        lastConfiguration = newConfig
    }
}
