/*
 * Tests FullScreenNotificationActivity as a trampoline. A launch with its ACTION, an issued launch
 * id and a consumer intent naming one of the app's own components starts that consumer with the
 * payload and the id, and records the id in InitialNotificationLedger. Every other launch starts
 * nothing, yet still finishes. The last test drives the ledger's record and claim rules directly.
 */
package app.miraren.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.evdedex.vibecord.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullScreenNotificationActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  private val main = Intent().setClassName(app, MainActivity::class.java.name)

  // ContextHolder is static: drop the previous test's application.
  @Before
  fun holdThisApp() = ContextHolder.setApplicationContext(app)

  /**
   * This builds the trampoline intent with a "payload" extra and the consumer under LAUNCH_INTENT;
   * a null id leaves the launch id out. setup runs the activity through resume, and every launch,
   * accepted or not, must end finishing.
   */
  private fun launch(action: String, id: String?, consumer: Intent): FullScreenNotificationActivity {
    val intent = Intent(action).putExtra("payload", "p").putExtra(FullScreenNotificationActivity.LAUNCH_INTENT, consumer)
    if (id != null) intent.putExtra(Miraren.EXTRA_FULL_SCREEN_LAUNCH_ID, id)
    val activity = Robolectric.buildActivity(FullScreenNotificationActivity::class.java, intent).setup().get()
    assertTrue(activity.isFinishing)
    return activity
  }

  @Test
  fun fullScreenLaunchOpensTheConsumerWithThePayloadAndIsRecordedOnce() {
    val id = InitialNotificationLedger.issueFullScreenLaunchId()
    // Clearing the context here shows that the activity sets it itself before recording the
    // launch.
    ContextHolder.setApplicationContext(null) // a new process: the trampoline sets the context
    val activity = launch(FullScreenNotificationActivity.ACTION, id, Intent(main).putExtra("own", 1))

    val started = shadowOf(activity).nextStartedActivity
    assertEquals(main.component, started.component)
    assertEquals("p", started.getStringExtra("payload"))
    assertEquals(id, started.getStringExtra(Miraren.EXTRA_FULL_SCREEN_LAUNCH_ID))
    // The consumer is started with a new intent: neither the nested LAUNCH_INTENT nor the
    // consumer's own extras are carried over.
    assertFalse(started.hasExtra(FullScreenNotificationActivity.LAUNCH_INTENT) || started.hasExtra("own"))
    val ledger = app.getSharedPreferences("app.miraren.core.initial_notification", Context.MODE_PRIVATE)
    assertEquals(id, ledger.getString("last_full_screen_launch_id", null))
    // A claim succeeds once for a recorded id; the second claim of the same id fails.
    assertTrue(InitialNotificationLedger.claimFullScreenLaunch(id))
    assertFalse(InitialNotificationLedger.claimFullScreenLaunch(id))
  }

  @Test
  fun rejectedLaunchesStartNothingAndStillFinish() {
    val id = InitialNotificationLedger.issueFullScreenLaunchId()
    val action = FullScreenNotificationActivity.ACTION
    val other = ComponentName("com.other", "com.other.Main")
    // Registering the foreign activity makes it resolvable, so its rejection comes from its
    // package and not from failing to resolve.
    shadowOf(app.packageManager).addActivityIfNotPresent(other) // resolvable, yet not ours
    for (activity in listOf(
      launch(action, null, main),
      launch("other.ACTION", id, main),
      launch(action, id, Intent().setComponent(other)),
      launch(action, id, Intent().setPackage(app.packageName)),
    )) {
      assertNull(shadowOf(activity).nextStartedActivity)
    }
  }

  @Test
  fun eachLaunchIsRecordedOnceClaimedOnceAndANewerOneDropsTheOlder() {
    val older = InitialNotificationLedger.issueFullScreenLaunchId()
    val newer = InitialNotificationLedger.issueFullScreenLaunchId()
    // An id that was never issued cannot be recorded, while recording an issued id a second time
    // still returns true.
    assertFalse(InitialNotificationLedger.recordFullScreenLaunch("never-issued"))
    assertTrue(InitialNotificationLedger.recordFullScreenLaunch(older))
    assertTrue(InitialNotificationLedger.recordFullScreenLaunch(older))
    assertEquals(2, InitialNotificationLedger.unclaimedFullScreenLaunchCountForTesting())
    // Recording the newer id leaves the older one unclaimable; the newer one can be claimed only
    // once.
    assertTrue(InitialNotificationLedger.recordFullScreenLaunch(newer))
    assertFalse(InitialNotificationLedger.claimFullScreenLaunch(older))
    assertTrue(InitialNotificationLedger.claimFullScreenLaunch(newer))
    assertFalse(InitialNotificationLedger.claimFullScreenLaunch(newer))
  }
}
