// Stand-in for com.facebook.react.PackageList, the class React Native autolinking generates at build
// time from the app's library dependencies (it is in no artifact). It lists the core package and the
// one React Native library package the tree holds.
package com.facebook.react;

import android.app.Application;

import com.elroza.RNCConfig.RNCConfigPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new RNCConfigPackage()
    ));
  }
}
