/*
 * Schedules a wake-up alarm at a foreground service's run deadline and keeps a SharedPreferences
 * ledger of each pending alarm so that leftover records can be purged later. A Request checks the
 * requested duration, either as the public dataSync option or as a diagnostic run in a debuggable
 * build. A Ticket turns the Request into a JSON record, a random token and a broadcast intent. arm
 * writes the record as ARMING, sets the alarm, then rewrites the record as ARMED; matches and
 * ledgerMatches check a delivered intent against the ticket and the ledger, and cancel undoes
 * every step. A fixed table of 32 index slots and the set of live keys share one lock and bound
 * the ledger, which collectOrphans sweeps in batches.
 */
package app.miraren.core;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class ForegroundServiceRunLimitScheduler {
  static final String ACTION = "app.miraren.core.FGS_RUN_LIMIT_EXPIRE";
  static final String PREFS = "miraren-fgs-run-limit";
  static final int SCHEMA = 1;
  static final int GC_SLOTS = 32;
  static final int GC_BATCH = 8;
  /**
   * Random for each class load, so record keys and intent URIs tell this process's tickets apart
   * from those written by earlier processes.
   */
  static final String PROCESS = UUID.randomUUID().toString();
  /**
   * Advances by GC_BATCH per sweep and wraps at GC_SLOTS, so four sweeps cover all 32 slots.
   */
  private static int gcCursor;
  /**
   * Set while a sweep runs so a second caller returns at once instead of overlapping.
   */
  private static boolean gcRunning;
  /**
   * Guards RESERVED, LIVE_KEYS, gcCursor and gcRunning.
   */
  private static final Object GC_LOCK = new Object();
  /**
   * Marks index slots currently held by arm or by a sweep in this process; a held slot is neither
   * reused nor purged.
   */
  private static final boolean[] RESERVED = new boolean[GC_SLOTS];
  /**
   * Record keys of tickets in this process that have started arming and have not been cancelled;
   * the sweep never deletes these.
   */
  private static final Set<String> LIVE_KEYS = new HashSet<>();
  private static final String UUID_PATTERN =
      "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}";

  static final class Request {
    final String run;
    final long duration;
    final boolean publicOption;

    /**
     * Public option: gets a random run id and skips the debuggable check; only publicRequest calls
     * it.
     */
    private Request(long duration) {
      this.run = UUID.randomUUID().toString();
      this.duration = duration;
      this.publicOption = true;
    }

    /**
     * Diagnostic run: the run id must be 1 to 80 letters, digits, underscores or dashes, and the
     * duration must be 1 to 600000 ms; building one also starts a sweep batch.
     */
    Request(Context context, String run, long duration) {
      if (run == null || !run.matches("[a-zA-Z0-9_-]{1,80}") || duration < 1
          || duration > 600_000) {
        throw new IllegalArgumentException(
            "Explicit diagnostic run and duration (1..600000ms) required");
      }
      if (!available(context)) {
        throw new IllegalStateException("Smoke debug receiver unavailable");
      }
      this.run = run;
      this.duration = duration;
      this.publicOption = false;
      collectOrphans(context);
    }
  }

  static Request publicRequest(Context context, long duration, int effectiveType) {
    // The type must equal dataSync exactly, so a combination of dataSync with another type is
    // rejected.
    if (effectiveType != ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC || !available(context, false)) {
      throw new IllegalArgumentException(
          "notification.android.foregroundServiceBestEffortStopAfterMs requires single dataSync and an internal receiver in the app FGS process (API 35+)");
    }
    return new Request(duration);
  }

  static boolean available(Context context) {
    return available(context, true);
  }

  /**
   * True only on API 35+ when the service declares dataSync and the receiver is enabled, not
   * exported, in this package and in the service's process. Diagnostic mode also needs a
   * debuggable app; public mode instead needs the service in the app's default process. A failed
   * lookup gives false.
   */
  private static boolean available(Context context, boolean diagnostic) {
    if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
        || (diagnostic && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)) {
      return false;
    }
    try {
      ActivityInfo receiver =
          context.getPackageManager().getReceiverInfo(new ComponentName(context,
              ForegroundServiceRunLimitReceiver.class), 0);
      ServiceInfo service =
          context.getPackageManager().getServiceInfo(new ComponentName(context,
              ForegroundService.class), 0);
      return (service.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) != 0
          && receiver.enabled && !receiver.exported
          && context.getPackageName().equals(receiver.packageName)
          && Objects.equals(receiver.processName, service.processName)
          && (diagnostic
              || context.getApplicationInfo().processName.equals(service.processName));
    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Boot count from global settings, -1 when it cannot be read; Ticket rejects negatives and
   * matches compares it to detect a reboot since arming.
   */
  static int boot(Context context) {
    return Settings.Global.getInt(context.getContentResolver(),
        Settings.Global.BOOT_COUNT, -1);
  }

  private static SharedPreferences ledger(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static void write(Ticket ticket, String state, int slot) {
    SharedPreferences.Editor editor = ledger(ticket.owner).edit();
    // The index slot and the ARMING record go into the same commit.
    if ("ARMING".equals(state)) editor.putString("gc/slot/" + slot, ticket.recordKey);
    // A refused commit throws, and arm logs it as STORAGE_FAILED.
    if (!editor.putString(ticket.recordKey, ticket.wire).putString(ticket.stateKey, state).commit()) {
      throw new IllegalStateException("Ledger commit refused");
    }
  }

  /**
   * The key becomes live before anything is written so a concurrent sweep cannot delete the
   * record. valid is checked after each step so a cancel made meanwhile stops the arming. The
   * finally block releases the slot and, unless arming finished, calls cancel to remove the alarm
   * and the record. marker names the step that was running, for the log.
   */
  static boolean arm(Ticket ticket) {
    String marker = "STORAGE_FAILED";
    int slot = -1;
    try {
      synchronized (GC_LOCK) {
        LIVE_KEYS.add(ticket.recordKey);
      }
      slot = reserveEmptySlot(ticket.owner);
      write(ticket, "ARMING", slot);
      if (!ticket.valid) return false;
      marker = "SCHEDULE_FAILED";
      ticket.pendingIntent = PendingIntent.getBroadcast(ticket.owner, 0, ticket.intent,
          PendingIntent.FLAG_IMMUTABLE);
      // The deadline is in elapsed realtime, which matches ELAPSED_REALTIME_WAKEUP.
      ticket.owner.getSystemService(AlarmManager.class)
          .setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
              ticket.deadline, ticket.pendingIntent);
      if (!ticket.valid) return false;
      marker = "STORAGE_FAILED";
      write(ticket, "ARMED", slot);
      if (!ticket.valid) return false;
      ticket.scheduled = true;
      marker("ALARM_ARMED", ticket, "requestedDurationIsVoluntary=true");
      return true;
    } catch (RuntimeException e) {
      marker(marker, ticket, e.toString());
      return false;
    } finally {
      if (slot >= 0) releaseSlot(slot);
      if (!ticket.scheduled) cancel(ticket);
    }
  }

  static boolean matches(Ticket ticket, Intent intent) {
    try {
      // Requires a live, scheduled ticket from the same boot. filterEquals compares action, data
      // URI (process and token) and component, and the extras must carry this schema, token and
      // the exact record string.
      return ticket.valid && ticket.scheduled && boot(ticket.owner) == ticket.boot
          && intent != null && ticket.intent.filterEquals(intent)
          && intent.getIntExtra("schema", -1) == SCHEMA
          && ticket.token.equals(intent.getStringExtra("token"))
          && ticket.wire.equals(intent.getStringExtra("record"));
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * The ledger must still hold this ticket's exact record and its ARMED state.
   */
  static boolean ledgerMatches(Ticket ticket) {
    try {
      SharedPreferences preferences = ledger(ticket.owner);
      return ticket.wire.equals(preferences.getString(ticket.recordKey, null))
          && "ARMED".equals(preferences.getString(ticket.stateKey, null));
    } catch (RuntimeException e) {
      marker("STORAGE_FAILED", ticket, e.toString());
      return false;
    }
  }

  static void cancel(Ticket ticket) {
    // Cleared first so an arm in progress stops at its next check.
    ticket.valid = false;
    synchronized (GC_LOCK) {
      LIVE_KEYS.remove(ticket.recordKey);
    }
    // Each undo step has its own try, so one failure does not skip the rest.
    if (ticket.pendingIntent != null) {
      try {
        ticket.owner.getSystemService(AlarmManager.class).cancel(ticket.pendingIntent);
      } catch (RuntimeException e) {
        marker("CANCEL_FAILED", ticket, e.toString());
      }
      try {
        ticket.pendingIntent.cancel();
      } catch (RuntimeException e) {
        marker("CANCEL_FAILED", ticket, e.toString());
      }
    }
    try {
      SharedPreferences preferences = ledger(ticket.owner);
      // Deletes only when the stored record is still this ticket's; the slot's index entry stays,
      // and reserveEmptySlot reuses it once no record or state remains.
      if (ticket.wire.equals(preferences.getString(ticket.recordKey, null))
          && !preferences.edit().remove(ticket.recordKey).remove(ticket.stateKey).commit()) {
        marker("STORAGE_FAILED", ticket, "cancellation commit refused");
      }
    } catch (RuntimeException e) {
      marker("STORAGE_FAILED", ticket, e.toString());
    }
  }

  private static boolean reserveSlot(int slot) {
    synchronized (GC_LOCK) {
      if (RESERVED[slot]) return false;
      RESERVED[slot] = true;
      return true;
    }
  }

  private static void releaseSlot(int slot) {
    synchronized (GC_LOCK) {
      RESERVED[slot] = false;
    }
  }

  private static boolean liveKey(String key) {
    synchronized (GC_LOCK) {
      return LIVE_KEYS.contains(key);
    }
  }

  /**
   * Integral JSON numbers parse as Integer or Long, so fractions and strings fail this check.
   */
  private static boolean nonnegativeInteger(Object value) {
    return (value instanceof Integer || value instanceof Long)
        && ((Number) value).longValue() >= 0;
  }

  /**
   * Accepts "ticket/" followed by two lowercase hex UUIDs separated by a slash.
   */
  private static boolean ticketKey(String key) {
    return key != null && key.matches(
        "ticket/" + UUID_PATTERN + "/" + UUID_PATTERN);
  }

  /** Reserves a free or stale ledger slot; the caller releases it. */
  private static int reserveEmptySlot(Context context) {
    // A slot is usable when its index entry is empty, or names a well-formed ticket key that is
    // not live and has neither record nor state stored. Malformed entries and slots with surviving
    // records are left alone. The slot stays reserved when returned.
    SharedPreferences preferences = ledger(context);
    for (int slot = 0; slot < GC_SLOTS; slot++) {
      if (!reserveSlot(slot)) continue;
      try {
        String key = preferences.getString("gc/slot/" + slot, null);
        if (key == null || (ticketKey(key) && !liveKey(key)
            && !preferences.contains(key) && !preferences.contains(key + "/state"))) {
          return slot;
        }
      } catch (Throwable e) {
        releaseSlot(slot);
        throw e;
      }
      releaseSlot(slot);
    }
    marker("GC_CAPACITY", null,
        "32 slots occupied/ambiguous; diagnostic protection not armed");
    throw new IllegalStateException(
        "Diagnostic ledger index full; preserving existing records");
  }

  private static boolean orphanRecord(String key, String wire, String state) {
    // A candidate needs a well-formed key, a record of at most 2048 characters and an ARMING or
    // ARMED state.
    if (!ticketKey(key) || wire == null || wire.length() > 2048
        || (!("ARMING".equals(state) || "ARMED".equals(state)))) {
      return false;
    }
    try {
      JSONObject object = new JSONObject(wire);
      String process = object.getString("process");
      String token = object.getString("token");
      // The record must rebuild its own key from process and token. The deadline must lie after
      // the promotion time by at most 18,000,000 ms (5 hours). A record from this process also
      // must not be live.
      return Integer.valueOf(SCHEMA).equals(object.get("schema"))
          && object.get("boot") instanceof Integer
          && object.getInt("boot") >= 0
          && key.equals("ticket/" + process + "/" + token)
          && object.getString("instance").matches(UUID_PATTERN)
          && object.getString("epoch").matches(UUID_PATTERN)
          && object.getString("run").matches("[a-zA-Z0-9_-]{1,80}")
          && nonnegativeInteger(object.get("generation"))
          && nonnegativeInteger(object.get("runGeneration"))
          && nonnegativeInteger(object.get("firstSuccessfulPromotionElapsed"))
          && nonnegativeInteger(object.get("deadlineElapsed"))
          && object.getLong("deadlineElapsed")
              > object.getLong("firstSuccessfulPromotionElapsed")
          && object.getLong("deadlineElapsed")
              - object.getLong("firstSuccessfulPromotionElapsed") <= 5 * 60 * 60 * 1000L
          && Integer.valueOf(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC).equals(object.get("type"))
          && (!PROCESS.equals(process) || !liveKey(key));
    } catch (JSONException | RuntimeException ignored) {
      return false;
    }
  }

  /** Bounded purge of orphaned ledger records, examining one batch of slots per call. */
  static void collectOrphans(Context context) {
    try {
      // Sweeps only in the service's process; any other process logs the skip and returns.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
          || !Application.getProcessName().equals(context
              .getPackageManager().getServiceInfo(new ComponentName(context,
                  ForegroundService.class), 0).processName)) {
        marker("GC_RESULT", null, "examined=0 skipped=service_process_mismatch");
        return;
      }
    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
      marker("GC_RESULT", null, "examined=0 skipped=service_process_unknown");
      return;
    }
    int start;
    synchronized (GC_LOCK) {
      if (gcRunning) return;
      gcRunning = true;
      // For example, a start of 24 sweeps slots 24 to 31 and resets the cursor to 0.
      start = gcCursor;
      gcCursor = (gcCursor + GC_BATCH) % GC_SLOTS;
    }
    int examined = 0;
    int removed = 0;
    int retained = 0;
    int failures = 0;
    try {
      SharedPreferences preferences = ledger(context);
      for (int i = 0; i < GC_BATCH; i++) {
        int slot = (start + i) % GC_SLOTS;
        examined++;
        // A slot held by another caller is counted as retained and left alone.
        if (!reserveSlot(slot)) {
          retained++;
          continue;
        }
        try {
          String key = preferences.getString("gc/slot/" + slot, null);
          // An empty slot is counted only as examined.
          if (key == null) continue;
          if (!ticketKey(key) || liveKey(key)) {
            retained++;
            continue;
          }
          String wire = preferences.getString(key, null);
          String state = preferences.getString(key + "/state", null);
          // A stale index entry with no record is counted as neither removed nor retained, and the
          // entry stays.
          if (wire == null && state == null) continue;
          // Liveness is checked again because arm may have claimed the key after the earlier
          // check.
          if (orphanRecord(key, wire, state) && !liveKey(key)) {
            if (preferences.edit().remove(key).remove(key + "/state").commit()) {
              removed++;
            } else {
              failures++;
            }
          } else {
            retained++;
          }
        } catch (RuntimeException ignored) {
          failures++;
        } finally {
          releaseSlot(slot);
        }
      }
    } catch (RuntimeException ignored) {
      failures++;
    } finally {
      synchronized (GC_LOCK) {
        gcRunning = false;
      }
      // Logs the counts even when the sweep stopped early on a failure.
      marker("GC_RESULT", null,
          "examined=" + examined + " removed=" + removed + " retained=" + retained
              + " failures=" + failures + " unindexed=unknown");
    }
  }

  static void marker(String event, Ticket ticket, String detail) {
    // Logs the event, elapsed realtime, the full record string when a ticket is given, and the
    // detail text.
    Log.i("ForegroundServiceRunLimit", event + " elapsed="
        + SystemClock.elapsedRealtime() + (ticket == null ? "" : " record=" + ticket.wire)
        + " detail=" + detail);
  }

  static final class Ticket {
    final ForegroundService owner;
    final Object epoch;
    final long generation;
    final long runGeneration;
    final long duration;
    final boolean publicOption;
    final long deadline;
    final int boot;
    final String wire;
    final Intent intent;
    final String token = UUID.randomUUID().toString();
    /**
     * Each ticket gets its own ledger key and a state key derived from it.
     */
    final String recordKey = "ticket/" + PROCESS + "/" + token;
    final String stateKey = recordKey + "/state";
    PendingIntent pendingIntent;
    boolean valid = true;
    boolean scheduled;

    Ticket(ForegroundService owner, Object epoch, long generation,
        long runGeneration, Request request, long promotedElapsed) throws JSONException {
      this.owner = owner;
      this.epoch = epoch;
      this.generation = generation;
      this.runGeneration = runGeneration;
      duration = request.duration;
      publicOption = request.publicOption;
      // addExact throws ArithmeticException if promotion time plus duration overflows a long.
      deadline = Math.addExact(promotedElapsed, request.duration);
      boot = ForegroundServiceRunLimitScheduler.boot(owner);
      if (boot < 0) throw new IllegalStateException("Boot identity unavailable");
      // The record's epoch field is a fresh random UUID, separate from the epoch argument.
      wire = new JSONObject()
          .put("schema", SCHEMA).put("boot", boot).put("process", PROCESS)
          .put("instance", owner.alarmInstanceId()).put("run", request.run)
          .put("epoch", UUID.randomUUID().toString())
          .put("generation", generation).put("runGeneration", runGeneration)
          .put("token", token)
          .put("firstSuccessfulPromotionElapsed", promotedElapsed)
          .put("deadlineElapsed", deadline)
          .put("type", ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC).toString();
      // The data URI carries process and token, so each ticket's intent is distinct under
      // filterEquals and PendingIntents made with request code 0 do not collide.
      intent = new Intent(owner, ForegroundServiceRunLimitReceiver.class)
          .setAction(ACTION)
          .setData(Uri.parse("notifykit-fgs-run-limit://expiry/" + PROCESS + "/" + token))
          .putExtra("schema", SCHEMA)
          .putExtra("token", token)
          .putExtra("record", wire);
    }
  }
}
