/*
 * Builds the app's React Native host and applies app-wide startup settings. The host is created
 * lazily from the autolinked package list the first time reactHost is read. onCreate forces dark
 * mode, sets the new-architecture release level, loads React Native, then notifies Expo's
 * lifecycle dispatcher, which also receives each configuration change.
 */
package com.evdedex.vibecord

import android.app.Application
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
    private val reactHostDelegate: ReactHost by lazy {
        ExpoReactHostFactory.getDefaultReactHost(
            applicationContext,
            PackageList(this).packages,
        )
    }

    override val reactHost: ReactHost
        get() = reactHostDelegate

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        // Uppercasing gives "STABLE", so valueOf normally returns ReleaseLevel.STABLE; the catch
        // yields the same value if no constant matches that name.
        DefaultNewArchitectureEntryPoint.releaseLevel = try {
            ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
            ReleaseLevel.STABLE
        }
        loadReactNative(this)
        ApplicationLifecycleDispatcher.onApplicationCreate(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
    }
}
