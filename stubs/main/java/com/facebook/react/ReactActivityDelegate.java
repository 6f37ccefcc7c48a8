// Stand-in for React Native's ReactActivityDelegate: starts the named JavaScript component when
// its activity is created.
package com.facebook.react;

import android.os.Bundle;
import android.util.Log;

public class ReactActivityDelegate {

  private final ReactActivity mActivity;
  private final String mMainComponentName;
  private String mLoadedComponent;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  /** The component that this delegate started, or null before onCreate. */
  public String getLoadedComponent() {
    return mLoadedComponent;
  }

  public void onCreate(Bundle savedInstanceState) {
    loadApp(getMainComponentName());
  }

  protected void loadApp(String appKey) {
    mLoadedComponent = appKey;
    Log.i("ReactNative", "Running \"" + appKey + "\"");
  }

  public void onResume() {}

  public void onDestroy() {}

  /** No JavaScript back handler runs here, so the press goes to the default handling. */
  public boolean onBackPressed() {
    mActivity.invokeDefaultOnBackPressed();
    return true;
  }
}
