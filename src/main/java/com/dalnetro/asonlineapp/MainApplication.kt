/*
 * Builds the process-wide React host from the autolinked packages plus AppReactPackage. On start
 * it sets the new-architecture release level, loads React Native, and then hands creation and
 * configuration changes to Expo's lifecycle dispatcher.
 */
package com.dalnetro.asonlineapp

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import app.AppReactPackage

class MainApplication : Application(), ReactApplication {

  /**
   * Built on the first read of reactHost and reused after that; the list is the autolinked
   * PackageList result with AppReactPackage appended.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = PackageList(this).packages.apply {
        // Add your custom package
        add(AppReactPackage())
      },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // "stable".uppercase() gives "STABLE", and the catch returns that same constant if valueOf
    // finds no match.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // Called only after releaseLevel is assigned, so loading sees the chosen level.
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
