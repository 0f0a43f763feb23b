// Stand-in for React Native's entry point. There is no native library to load here; loading
// turns on the new architecture as the release level allows.
package com.facebook.react

import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.fabricEnabled =
      DefaultNewArchitectureEntryPoint.releaseLevel == ReleaseLevel.STABLE
  }
}
