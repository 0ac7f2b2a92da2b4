/*
 * Hosts the React Native UI in one activity: it names the JavaScript component "main" and wraps
 * the default delegate in Expo's wrapper, with Fabric taken from the new-architecture flag. It
 * also installs the Expo splash screen before the superclass creates the React view. On Android 11
 * and lower, a back press sends the task to the background instead of finishing.
 */
package com.dalnetro.asonlineapp

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * mainComponentName resolves through getMainComponentName, so the inner delegate renders "main".
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this, true, object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled){})

  /**
   * On API 30 and below, move the task to the back instead of finishing the activity.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack returns false when the task could not be moved, and only then does default
      // back handling run.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    // On API 31 and up, the default back handling always runs.
    super.invokeDefaultOnBackPressed()
  }

  /** Register the Expo Splash Screen before React Native runs. */
  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // Saved instance state is not passed on.
    super.onCreate(null)
  }
}
