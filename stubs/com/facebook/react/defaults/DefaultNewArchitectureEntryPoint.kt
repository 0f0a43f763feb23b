// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the release level and whether
// Fabric is on once React Native is loaded.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.EXPERIMENTAL

  @JvmStatic var fabricEnabled: Boolean = false
    internal set
}
