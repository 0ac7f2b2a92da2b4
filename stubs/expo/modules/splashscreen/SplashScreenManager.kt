/*
 * Stand-in for Expo's splash screen, which runs on React Native. It shows a plain splash view as
 * the activity's content until the React root view replaces it.
 */
package expo.modules.splashscreen

import android.app.Activity
import android.view.View

object SplashScreenManager {
    var registeredActivity: Activity? = null
        private set

    fun registerOnActivity(activity: Activity) {
        registeredActivity = activity
        activity.setContentView(View(activity).apply { tag = "splash" })
    }
}
