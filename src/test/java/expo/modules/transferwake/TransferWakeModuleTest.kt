/*
 * Tests TransferWake's timers and wake lock by advancing the main looper's clock with idleFor
 * instead of waiting. A timer sends onTransferTimer with its id once its delay has passed.
 * Cancelling, restarting under the same id or host.destroy drops a pending timer. hold takes a
 * partial wake lock that release, a two-hour limit or destroy lets go.
 */
package expo.modules.transferwake

import android.os.Looper
import android.os.PowerManager
import com.evdedex.vibecord.host
import com.evdedex.vibecord.launchMain
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TransferWakeModuleTest {
  /**
   * Holds the ids of fired timers in firing order.
   */
  private val fired = mutableListOf<Any?>()

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun start() {
    launchMain()
    host.addListener("TransferWake", "onTransferTimer") { fired += it!!["id"] }
  }

  @Test
  fun timerFiresOnceAfterItsDelay() {
    start()
    host.call("TransferWake", "startTimer", "a", 1000.0)
    // At 999 ms nothing has fired; 1 ms more reaches the 1000 ms delay, and 5000 ms after that
    // show it fires only once.
    idle(999)
    assertEquals(emptyList<Any?>(), fired)
    idle(1)
    idle(5000)
    assertEquals(listOf("a"), fired)
  }

  @Test
  fun cancelRestartAndDestroyDropTimers() {
    start()
    host.call("TransferWake", "startTimer", "b", 1000.0)
    host.call("TransferWake", "cancelTimer", "b")
    host.call("TransferWake", "startTimer", "c", 1000.0)
    // Restarting c at 500 ms resets its delay, so it fires 1000 ms after the restart (1500 ms in
    // all); the cancelled b never fires.
    idle(500)
    host.call("TransferWake", "startTimer", "c", 1000.0)
    idle(999)
    assertEquals(emptyList<Any?>(), fired)
    idle(1)
    assertEquals(listOf("c"), fired)
    host.call("TransferWake", "startTimer", "d", 1000.0)
    // destroy drops d before its 1000 ms run out.
    host.destroy()
    idle(5000)
    assertEquals(listOf("c"), fired)
  }

  @Test
  fun holdKeepsAPartialWakeLockForAtMostTwoHours() {
    start()
    host.call("TransferWake", "hold")
    val lock = ShadowPowerManager.getLatestWakeLock()
    // The lock's private mFlags field is read by reflection to check that the lock is
    // PARTIAL_WAKE_LOCK.
    assertEquals(PowerManager.PARTIAL_WAKE_LOCK, lock.javaClass.getDeclaredField("mFlags").apply { isAccessible = true }.get(lock))
    assertTrue(lock.isHeld)
    host.call("TransferWake", "release")
    assertFalse(lock.isHeld)
    host.call("TransferWake", "hold")
    // At 2 h less 1 s the lock is still held; 2 s more passes the two-hour limit and it is
    // released.
    idle(2 * 3600_000L - 1000)
    assertTrue(lock.isHeld)
    idle(2000)
    assertFalse(lock.isHeld)
    host.call("TransferWake", "hold")
    host.destroy()
    assertFalse(lock.isHeld)
  }
}
