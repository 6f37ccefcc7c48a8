// Stand-in for React Native's DefaultReactActivityDelegate: the delegate of an app on the new
// architecture, with Fabric on or off.
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {

  private final boolean fabricEnabled;

  public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
    this.fabricEnabled = fabricEnabled;
  }

  public boolean isFabricEnabled() {
    return fabricEnabled;
  }
}
