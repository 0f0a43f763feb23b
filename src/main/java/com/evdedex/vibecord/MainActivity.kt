package com.evdedex.vibecord

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate so the activity can render over the
        // lock screen without the user unlocking first.
        allowShowOverLockscreen()
        SplashScreenManager.registerOnActivity(this)
        // Passing null instead of savedInstanceState means no saved view state is restored; React
        // Native rebuilds the screen itself.
        super.onCreate(null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to an existing instance skips onCreate, so the lock-screen and
        // screen-on settings are applied again here.
        allowShowOverLockscreen()
    }

    @Suppress("DEPRECATION")
    private fun allowShowOverLockscreen() {
        // API 27 and up use the activity methods; older versions only have the window flags, which
        // is why deprecation is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    /**
    * Returns the name of the main component registered from JavaScript. This is used to schedule
    * rendering of the component.
    */
    override fun getMainComponentName(): String = "main"

    /**
    * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
    * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
    */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        ReactActivityDelegateWrapper(
        this,
            true,
        object : DefaultReactActivityDelegate(
            this,
            mainComponentName,
            // If you opted-in for the New Architecture, we enable the Fabric Renderer.
            DefaultNewArchitectureEntryPoint.fabricEnabled
        ) {}
        )

    // Hide the task to the background instead of destroying it on back press.
    override fun invokeDefaultOnBackPressed() {
        // Fall back to default back handling only when moveTaskToBack reports the task was not
        // moved.
        if (!moveTaskToBack(true)) {
            super.invokeDefaultOnBackPressed()
        }
    }
}
