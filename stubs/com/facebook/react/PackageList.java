/*
 * Stand-in for the package list that React Native's autolinking generates at build time. No
 * package is autolinked here, so the list starts empty.
 */
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

public class PackageList {

  public PackageList(Application application) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
