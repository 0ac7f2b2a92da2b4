/*
 * Stand-in for React Native's ReactActivity. React Native's JavaScript engine and renderer are
 * native libraries built for Android devices and cannot load on the JVM, so this activity only
 * hands onCreate to its delegate. No JavaScript runs to handle a back press, so every back press
 * goes to invokeDefaultOnBackPressed, whose default is the activity's own back handling.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

  protected abstract String getMainComponentName();

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    createReactActivityDelegate().onCreate(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
