/*
 * Stand-in for React Native's host, application entry point and activity delegate. React Native's
 * JavaScript engine and renderer are native libraries built for Android devices and cannot load
 * on the JVM: the host keeps the packages' native modules by name, as JavaScript finds them, and
 * the delegate shows a plain root view tagged with the main component's name.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

interface ReactApplication {
    val reactHost: ReactHost
}

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
    private var nativeModules: Map<String, NativeModule>? = null

    /** Makes the React context on the application and asks each package for its modules, once. */
    @Synchronized
    fun start() {
        if (nativeModules == null) {
            val reactContext = ReactApplicationContext(context)
            nativeModules = packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }
        }
    }

    /** The module that JavaScript finds by this name; null before the host has started. */
    fun getNativeModule(name: String): NativeModule? = nativeModules?.get(name)
}

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {

    /** Starts the application's host and shows the root view of the main component. */
    open fun onCreate(savedInstanceState: Bundle?) {
        (activity.application as ReactApplication).reactHost.start()
        activity.setContentView(FrameLayout(activity).apply { tag = mainComponentName })
    }
}

object ReactNativeApplicationEntryPoint {
    /** The release level that React Native was loaded with; null until it is loaded. */
    var loadedReleaseLevel: ReleaseLevel? = null
        private set

    fun loadReactNative(context: Context) {
        loadedReleaseLevel = DefaultNewArchitectureEntryPoint.releaseLevel
    }
}
