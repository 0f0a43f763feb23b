/*
 * Checks the app's start under Robolectric. The application sets night mode on, selects the stable
 * release level with Fabric, and fills the module host with exactly the six project modules.
 * MainActivity uses the Expo delegate wrapper with component "main", becomes the host's current
 * activity and shows over the lock screen.
 */
package com.evdedex.vibecord

import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun applicationStartsReactNativeWithTheProjectModules() {
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    assertEquals(
      setOf("CallNotify", "Keyguard", "RelayCrypto", "SaveFile", "TransferWake", "VideoShrink"),
      host.modules.keys,
    )
  }

  @Test
  fun mainActivityShowsOverTheLockScreenAndGoesBackOnBackPress() {
    val controller = launchMain()
    val activity = controller.get()
    val delegate = activity.reactActivityDelegate
    assertTrue(delegate is ReactActivityDelegateWrapper)
    assertEquals("main", delegate.mainComponentName)
    assertSame(activity, host.appContext.currentActivity)
    assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)

    // Clearing both flags first proves that a new intent sets them again, rather than leaving them
    // over from creation.
    activity.setShowWhenLocked(false)
    activity.setTurnScreenOn(false)
    controller.newIntent(Intent(Intent.ACTION_MAIN))
    assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)

    // Back press moves the task to the back instead of finishing the activity.
    activity.onBackPressed()
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }
}
