/*
 * Tests ForegroundService's run limit under Robolectric. Starting the service with a stop-after
 * duration arms an alarm and writes a ticket record and state into the scheduler's
 * shared-preferences ledger. Firing that alarm's PendingIntent reaches
 * ForegroundServiceRunLimitReceiver, which stops the run only when the intent and the ledger both
 * match the current ticket. Other tests cover cancelling on restart or destroy, the checks made
 * when building a request, and the diagnostic requests' sweep of orphaned ledger tickets.
 */
package app.miraren.core

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import app.miraren.core.ForegroundServiceRunLimitScheduler.Request
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceRunLimitTest {
  private val app = RuntimeEnvironment.getApplication()
  private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val ledger get() = app.getSharedPreferences(ForegroundServiceRunLimitScheduler.PREFS, Context.MODE_PRIVATE)

  @Before
  fun setBootCount() {
    // Each ticket carries the boot count, and matches compares it with the current one;
    // forgedOrStaleExpiryChangesNothing moves this value from 3 to 4 to make a stale boot.
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 3)
  }

  /**
   * A null run still puts the extra, but getStringExtra then returns null, so the service builds a
   * public request instead of a diagnostic one.
   */
  private fun start(duration: Long, run: String? = null) = Intent(app, ForegroundService::class.java)
    .putExtra(ForegroundService.EXTRA_NOTIFICATION, Notification.Builder(app, "fgs").setSmallIcon(android.R.drawable.ic_popup_sync).build())
    .putExtra(ForegroundService.EXTRA_NOTIFICATION_ID, 7)
    .putExtra(ForegroundService.EXTRA_STOP_AFTER_MS, duration)
    .putExtra(ForegroundService.EXTRA_DIAGNOSTIC_RUN, run)

  /**
   * The controller calls onStartCommand synchronously with startId 1, so the ticket is already
   * armed when this returns.
   */
  private fun run(duration: Long, run: String? = null): ServiceController<ForegroundService> =
    Robolectric.buildService(ForegroundService::class.java, start(duration, run)).create().startCommand(0, 1)

  private fun deliver(intent: Intent) {
    app.sendBroadcast(intent)
    // The broadcast is only queued by sendBroadcast; idling the main looper delivers it to the
    // receiver before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * This mirrors what the receiver needs from the ledger: the stored record must equal the
   * ticket's wire form, and its state must read "ARMED".
   */
  private fun armed(ticket: ForegroundServiceRunLimitScheduler.Ticket) =
    ticket.wire == ledger.getString(ticket.recordKey, null) && ledger.getString(ticket.stateKey, null) == "ARMED"

  @Test
  fun runLimitAlarmStopsTheRun() {
    val controller = run(60_000)
    val service = controller.get()
    assertEquals(7, shadowOf(service).lastForegroundNotificationId)
    assertFalse(shadowOf(service).isForegroundStopped)
    val ticket = service.ticket
    assertTrue(armed(ticket))
    val alarm = alarms.nextScheduledAlarm!!
    // The trigger time is the promotion time plus 60 000 ms. The clock has not moved since the
    // start, so this equals now plus 60 000.
    assertEquals(SystemClock.elapsedRealtime() + 60_000, alarm.triggerAtMs)

    // Sending the alarm's operation broadcasts the run-limit action. The receiver then calls
    // stopRun, which cancels the ticket, so both of its ledger keys are gone afterwards.
    alarm.operation!!.send()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(shadowOf(service).isStoppedBySelf && shadowOf(service).isForegroundStopped)
    assertFalse(ledger.contains(ticket.recordKey) || ledger.contains(ticket.stateKey))
    controller.destroy()
  }

  @Test
  fun forgedOrStaleExpiryChangesNothing() {
    val controller = run(60_000)
    val service = controller.get()
    val ticket = service.ticket
    // A forged token makes the intent fail matches, while the ledger stays intact.
    deliver(Intent(ticket.intent).putExtra("token", UUID.randomUUID().toString()))
    // A record whose boot count differs from the ticket's wire form is ignored.
    deliver(Intent(ticket.intent).putExtra("record", ticket.wire.replace("\"boot\":3", "\"boot\":4")))
    // With the state set to ARMING, the ledger check fails even though the record is genuine.
    ledger.edit().putString(ticket.stateKey, "ARMING").commit()
    assertFalse(ForegroundServiceRunLimitScheduler.ledgerMatches(ticket))
    deliver(ticket.intent)
    ledger.edit().putString(ticket.stateKey, "ARMED").commit()
    // A boot count of 4 makes even the genuine intent stale.
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 4)
    assertFalse(ForegroundServiceRunLimitScheduler.matches(ticket, ticket.intent))
    deliver(ticket.intent)
    assertFalse(shadowOf(service).isStoppedBySelf || shadowOf(service).isForegroundStopped)
    // None of the four deliveries stopped the service or replaced its ticket.
    assertTrue(armed(ticket) && ticket === service.ticket)

    // Restoring the boot count makes the same intent match again, so this time it stops the run.
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 3)
    assertTrue(ForegroundServiceRunLimitScheduler.matches(ticket, ticket.intent))
    deliver(ticket.intent)
    assertTrue(shadowOf(service).isStoppedBySelf)
    controller.destroy()
  }

  @Test
  fun aNewStartOrTheEndOfTheRunCancelsTheTicket() {
    val controller = run(60_000)
    val first = controller.get().ticket
    // A second start, with startId 2 and a 30 000 ms duration, cancels the first ticket: its
    // record is removed and it is marked invalid. Only the new alarm, at now plus 30 000 ms,
    // remains.
    controller.withIntent(start(30_000)).startCommand(0, 2)
    val second = controller.get().ticket
    assertFalse(ledger.contains(first.recordKey) || first.valid)
    assertTrue(armed(second))
    assertEquals(listOf(SystemClock.elapsedRealtime() + 30_000), alarms.scheduledAlarms.map { it.triggerAtMs })

    // onDestroy cancels the live ticket, which clears its alarm and ledger keys and resets
    // ForegroundService.running to null.
    controller.destroy()
    assertTrue(alarms.scheduledAlarms.isEmpty())
    assertFalse(ledger.contains(second.recordKey) || ledger.contains(second.stateKey))
    assertNull(ForegroundService.running)
  }

  @Test
  fun publicRequestNeedsDataSyncAndDiagnosticRequestADebuggableApp() {
    val dataSync = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
    assertEquals(1000, ForegroundServiceRunLimitScheduler.publicRequest(app, 1000, dataSync).duration)
    // Location alone, or location combined with data sync, is rejected; only a data-sync type
    // passes.
    for (type in listOf(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, dataSync or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)) {
      assertThrows(IllegalArgumentException::class.java) { ForegroundServiceRunLimitScheduler.publicRequest(app, 1000, type) }
    }
    // A diagnostic request fails with IllegalStateException until the app is flagged debuggable.
    assertThrows(IllegalStateException::class.java) { Request(app, "diag", 1000) }
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    // Once the app is debuggable, 600 001 ms is rejected while 1000 ms is accepted.
    assertThrows(IllegalArgumentException::class.java) { Request(app, "diag", 600_001) }
    assertEquals("diag", Request(app, "diag", 1000).run)
  }

  @Test
  fun diagnosticRequestsCollectOneBatchOfOrphansEachAndKeepLiveTickets() {
    // The flag must be set before run, because the service builds a diagnostic request for "diag".
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    val controller = run(60_000, "diag")
    val live = controller.get().ticket
    val process = UUID.randomUUID().toString()
    // Each empty GC slot gets an orphan: a copy of the live ticket's wire form under a new process
    // id and token, stored with state ARMED.
    val orphans = (0 until ForegroundServiceRunLimitScheduler.GC_SLOTS).filter { ledger.getString("gc/slot/$it", null) == null }.map {
      val token = UUID.randomUUID().toString()
      val key = "ticket/$process/$token"
      val wire = JSONObject(live.wire).put("process", process).put("token", token).toString()
      ledger.edit().putString("gc/slot/$it", key).putString(key, wire).putString("$key/state", "ARMED").commit()
      key
    }
    // Four diagnostic requests are made, and each one's removals are counted.
    val removed = (1..4).map {
      val before = orphans.count { ledger.contains(it) }
      Request(app, "diag", 1000)
      before - orphans.count { ledger.contains(it) }
    }
    // Each request removes one batch of at most eight orphans. Sorting keeps the check independent
    // of which request got the short batch of seven.
    assertEquals(listOf(7, 8, 8, 8), removed.sorted())
    // The live ticket belongs to the running process, so the sweep leaves it armed.
    assertTrue(armed(live))
    controller.destroy()
  }
}
