/*
 * Tests the Keyguard module under Robolectric by calling it through host on the main activity
 * started by launchMain. isLocked and the onChange event should follow the shadow KeyguardManager
 * across screen broadcasts. setShowWhenLocked and moveToBack should change the activity's window
 * flags and task. imeHeight should report an IME inset in dp. Calls made while no usable activity
 * exists should answer -1 or false.
 */
package expo.modules.keyguard

import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.InsetsSource
import android.view.InsetsState
import android.view.WindowInsets
import com.evdedex.vibecord.MainActivity
import com.evdedex.vibecord.awaitIdling
import com.evdedex.vibecord.host
import com.evdedex.vibecord.launchMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class KeyguardModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The shadow lets each test set the locked state directly, which isLocked and the broadcast
   * handling then read.
   */
  private val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))

  @Test
  fun isLockedAndOnChangeFollowTheKeyguard() {
    launchMain()
    val events = mutableListOf<Any?>()
    // Only the "locked" value of each event is kept; the !! makes a payload-less event fail the
    // test.
    val listener: (Map<String, Any?>?) -> Unit = { events += it!!["locked"] }
    host.addListener("Keyguard", "onChange", listener)
    listOf(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT).forEachIndexed { i, action ->
      keyguard.setKeyguardLocked(i != 1)
      assertEquals(i != 1, host.call("Keyguard", "isLocked"))
      app.sendBroadcast(Intent(action))
      // Idling the main looper runs the module's receiver before the next state is set, so each
      // event sees its own locked value.
      shadowOf(Looper.getMainLooper()).idle()
    }
    host.removeListener("Keyguard", "onChange", listener)
    // With its only listener gone, the module must have unregistered its screen-off receiver.
    assertTrue(shadowOf(app).getReceiversForIntent(Intent(Intent.ACTION_SCREEN_OFF)).isEmpty())
    // A broadcast after removal must add no fourth event.
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(true, false, true), events)
  }

  @Test
  fun setShowWhenLockedAndMoveToBackChangeTheWindow() {
    val activity = shadowOf(launchMain().get())
    // With an activity present each call answers true; false clears both showWhenLocked and
    // turnScreenOn, and true sets both.
    assertEquals(true, host.call("Keyguard", "setShowWhenLocked", false))
    assertFalse(activity.showWhenLocked || activity.turnScreenOn)
    assertEquals(true, host.call("Keyguard", "setShowWhenLocked", true))
    assertTrue(activity.showWhenLocked && activity.turnScreenOn)
    // moveToBack also clears showWhenLocked while moving the task back.
    assertEquals(true, host.call("Keyguard", "moveToBack", true))
    assertFalse(activity.showWhenLocked)
    assertTrue(activity.isTaskMovedToBack)
  }

  @Test
  @Config(qualifiers = "hdpi")
  fun imeHeightAnswersTheImeInsetInDp() {
    val decor = launchMain().get().window.decorView
    val controller = decor.viewRootImpl.insetsController
    // The controller's state is copied, a visible IME source is added over the bottom 300 px, and
    // the copy is fed back so the decor view gets an IME inset.
    val state = InsetsState(controller.state, true)
    state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
      .setFrame(Rect(0, decor.height - 300, decor.width, decor.height)).setVisible(true)
    controller.onStateChanged(state)
    shadowOf(Looper.getMainLooper()).idle()
    // The hdpi density is 1.5, so 300 px / 1.5 = 200.0 dp.
    assertEquals(200.0, host.callAsync("Keyguard", "imeHeight").awaitIdling())
  }

  @Test
  fun withoutWindowOrActivityAnswersMinusOneOrFalse() {
    // The activity is only created, not resumed, and is then destroyed; in both states imeHeight
    // answers -1.0, and the window calls answer false.
    val created = Robolectric.buildActivity(MainActivity::class.java).create()
    assertEquals(-1.0, host.callAsync("Keyguard", "imeHeight").awaitIdling())
    created.destroy()
    assertEquals(-1.0, host.callAsync("Keyguard", "imeHeight").awaitIdling())
    assertEquals(false, host.call("Keyguard", "moveToBack", true))
    assertEquals(false, host.call("Keyguard", "setShowWhenLocked", true))
  }
}
