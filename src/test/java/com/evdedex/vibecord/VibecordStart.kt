package com.evdedex.vibecord

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric, run by name (see README); the plain test run skips it. It
 * starts MainApplication and MainActivity as Android does and lists what the module host holds.
 */
@RunWith(RobolectricTestRunner::class)
class VibecordStart {
  @Test
  fun start() {
    val activity = launchMain().get()
    println("Started ${activity.application.javaClass.name}, then ${activity.javaClass.name}")
    for (module in host.modules.values) {
      println("Module ${module.name}: functions ${module.functions.keys}; events ${module.events}")
    }
  }
}
