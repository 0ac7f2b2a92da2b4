/*
 * Robolectric tests of start-up and of MainActivity. The application must set the release level,
 * load React Native, report its creation to Expo's lifecycle dispatcher and keep one host that
 * serves NotificationTopics. Configuration changes must reach the dispatcher. The activity must
 * register the splash and then show the main component, and a back press must finish it on API 31
 * and up but not on API 30.
 */
package com.dalnetro.asonlineapp

import android.content.res.Configuration
import android.os.Build
import android.view.ViewGroup
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The cast assumes that the test application is MainApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun appStartsWithOneHostServingTheModule() {
        val app = app
        assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
        assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
        assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
        // Two reads must give the same host, so the host is not rebuilt on each access.
        assertSame(app.reactHost, app.reactHost)
        // getNativeModule gives null until the host has started.
        app.reactHost.start()
        assertTrue(app.reactHost.getNativeModule("NotificationTopics") is NotificationTopicsModule)
    }

    @Test
    fun configurationChangeReachesExpo() {
        val config = Configuration(app.resources.configuration)
        app.onConfigurationChanged(config)
        assertSame(config, ApplicationLifecycleDispatcher.lastConfiguration)
    }

    @Test
    fun mainScreenShowsMainFromTheAppHostAfterTheSplash() {
        // setup drives the activity through create, so the splash and then the root view have
        // already been set as content.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertSame(activity, SplashScreenManager.registeredActivity)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        assertEquals(1, content.childCount)
        // setContentView replaces the content, so one child tagged main means that the root view
        // replaced the splash view tagged splash.
        assertEquals("main", content.getChildAt(0).tag)
        assertTrue(app.reactHost.getNativeModule("NotificationTopics") is NotificationTopicsModule)
        println("MainActivity is up and shows the React root view of \"${content.getChildAt(0).tag}\"")
    }

    @Test
    fun backFinishesOnApi31AndUp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This expects the runtime SDK to be 31 or above, where the default back handling finishes
        // the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backMovesTheTaskToTheBackOnApi30() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is put back in finally so that a failing back press cannot leave later code on
        // API 30.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            activity.onBackPressed()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // On API 30 the activity is not finishing; it stays alive while its task moves to the
        // back.
        assertFalse(activity.isFinishing)
    }
}
