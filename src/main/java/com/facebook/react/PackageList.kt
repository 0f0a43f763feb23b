/*
 * Builds the app's React package list by hand: a single ExpoModulesPackage wrapping the six Expo
 * module classes this app provides.
 */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage
import expo.modules.callnotify.CallNotifyModule
import expo.modules.keyguard.KeyguardModule
import expo.modules.relaycrypt.RelayCryptoModule
import expo.modules.savefile.SaveFileModule
import expo.modules.transferwake.TransferWakeModule
import expo.modules.videoshrink.VideoShrinkModule

/**
 * The packages that autolinking would list for this app: its Expo modules.
 */
class PackageList(private val application: Application) {
  /**
   * This is a getter, so each read builds a new list and a new ExpoModulesPackage. AppStartTest
   * expects exactly these six module names on the host, so adding or removing a class here also
   * means updating that test.
   */
  val packages: List<ReactPackage>
    get() = listOf(
      ExpoModulesPackage(
        listOf(
          CallNotifyModule::class.java,
          KeyguardModule::class.java,
          RelayCryptoModule::class.java,
          SaveFileModule::class.java,
          TransferWakeModule::class.java,
          VideoShrinkModule::class.java,
        ),
      ),
    )
}
