/*
 * Stand-in for React Native's defaults for the new architecture. The renderer cannot load on the
 * JVM, so the Fabric flag is only handed on.
 */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
    /** Set by the application before React Native loads. */
    var releaseLevel: ReleaseLevel? = null
    val fabricEnabled: Boolean = true
}

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
