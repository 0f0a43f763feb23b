package com.evdedex.vibecord

import android.os.Looper
import expo.modules.ExpoReactHost
import java.time.Duration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as Android does; the app's react host is the module host. */
fun launchMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

val host: ExpoReactHost
  get() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost as ExpoReactHost

/** Runs the main looper (its clock moved on by [step] each round) until [done]; fails on time-out. */
fun idleUntil(step: Duration = Duration.ZERO, timeoutMs: Long = 60_000, done: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (!done()) {
    check(System.currentTimeMillis() < end) { "timed out while the main looper ran" }
    shadowOf(Looper.getMainLooper()).idleFor(step)
    Thread.sleep(2)
  }
}

/** Waits for an async call, running the main looper meanwhile; throws its rejection. */
fun <T> Deferred<T>.awaitIdling(step: Duration = Duration.ZERO): T {
  idleUntil(step) { isCompleted }
  return runBlocking { await() }
}
