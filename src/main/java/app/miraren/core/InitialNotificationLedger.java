/*
 * Keeps one-time claims for an initial notification in a private SharedPreferences file, for two
 * kinds of event: taps and full-screen launches. Taps get increasing sequence numbers from
 * recordTap, and claimTap or claimLatestTap raise a stored high-water mark so each sequence is
 * claimed at most once. Full-screen launches get random IDs from issueFullScreenLaunchId, which
 * stay in an unclaimed set until claimFullScreenLaunch removes them. recordFullScreenLaunch keeps
 * only the latest recorded launch claimable. Every read-modify-write runs under one static lock,
 * and storage is reached through ContextHolder's application context.
 */
package app.miraren.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

final class InitialNotificationLedger {
  private static final String TAG = "InitialNotificationLedger";

  private static final String PREFERENCES_FILE = "app.miraren.core.initial_notification";
  private static final String LAST_TAP_SEQUENCE_KEY = "last_tap_sequence";
  private static final String CLAIMED_TAP_SEQUENCE_KEY = "claimed_tap_sequence";
  private static final String LAST_TAP_PENDING_INTENT_ID_KEY = "last_tap_pending_intent_id";
  private static final String UNCLAIMED_FULL_SCREEN_IDS_KEY = "unclaimed_full_screen_ids";
  private static final String LAST_FULL_SCREEN_LAUNCH_ID_KEY = "last_full_screen_launch_id";
  private static final String FULL_SCREEN_ISSUE_UPTIME_KEY = "full_screen_issue_uptime";

  /**
   * Shared monitor for all methods; claimLatestTap calls claimTap while holding it, which works
   * because Java monitors are reentrant.
   */
  private static final Object lock = new Object();

  /**
   * RETRY means the claim could not be stored, so the caller may try again; ALREADY_CLAIMED means
   * the sequence is at or below the stored mark.
   */
  enum TapClaim {
    CLAIMED,
    ALREADY_CLAIMED,
    RETRY,
  }

  private InitialNotificationLedger() {}

  static long recordTap(String pendingIntentId) {
    synchronized (lock) {
      try {
        SharedPreferences preferences = getPreferences();
        // A missing key reads as 0, so the first tap gets sequence 1.
        long sequence = preferences.getLong(LAST_TAP_SEQUENCE_KEY, 0) + 1;
        preferences
            .edit()
            .putLong(LAST_TAP_SEQUENCE_KEY, sequence)
            .putString(LAST_TAP_PENDING_INTENT_ID_KEY, pendingIntentId)
            .apply();
        return sequence;
      } catch (Exception e) {
        Logger.e(TAG, "Failed to record notification tap", e);
        // A failed record yields 0, which claimTap treats as claimable without touching storage.
        return 0;
      }
    }
  }

  static TapClaim claimTap(long sequence) {
    // Non-positive sequences, including the 0 from a failed recordTap, bypass the ledger and count
    // as claimed.
    if (sequence <= 0) {
      return TapClaim.CLAIMED;
    }

    synchronized (lock) {
      try {
        SharedPreferences preferences = getPreferences();
        long claimedSequence = preferences.getLong(CLAIMED_TAP_SEQUENCE_KEY, 0);
        // The claimed sequence is a high-water mark: after claiming 5, sequences 3 and 5 return
        // ALREADY_CLAIMED, while 6 can still be claimed.
        if (sequence <= claimedSequence) {
          return TapClaim.ALREADY_CLAIMED;
        }
        if (preferences
            .edit()
            .putLong(CLAIMED_TAP_SEQUENCE_KEY, sequence)
            .commit()) {
          return TapClaim.CLAIMED;
        }
        // Puts the earlier mark back after a failed commit, so a retry of this sequence is not
        // read as ALREADY_CLAIMED.
        preferences.edit().putLong(CLAIMED_TAP_SEQUENCE_KEY, claimedSequence).apply();
        Logger.w(TAG, "Failed to persist notification tap claim");
      } catch (Exception e) {
        Logger.e(TAG, "Failed to claim notification tap", e);
      }
      return TapClaim.RETRY;
    }
  }

  static boolean claimLatestTap(String pendingIntentId) {
    synchronized (lock) {
      try {
        SharedPreferences preferences = getPreferences();
        long sequence = preferences.getLong(LAST_TAP_SEQUENCE_KEY, 0);
        // Only the newest tap can be claimed, and only when its stored pending-intent ID matches;
        // a stale ID or an already claimed tap returns false.
        if (sequence <= preferences.getLong(CLAIMED_TAP_SEQUENCE_KEY, 0)
            || !pendingIntentId.equals(
                preferences.getString(LAST_TAP_PENDING_INTENT_ID_KEY, null))) {
          return false;
        }
        return claimTap(sequence) == TapClaim.CLAIMED;
      } catch (Exception e) {
        Logger.e(TAG, "Failed to claim notification tap", e);
        return false;
      }
    }
  }

  static String issueFullScreenLaunchId() {
    // The ID is returned even if persisting fails, in which case later record or claim calls for
    // it return false.
    String launchId = UUID.randomUUID().toString();
    synchronized (lock) {
      try {
        SharedPreferences preferences = getPreferences();
        long nowUptime = SystemClock.elapsedRealtime();
        long storedIssueUptime = preferences.getLong(FULL_SCREEN_ISSUE_UPTIME_KEY, 0);
        Set<String> ids = new HashSet<>();
        // If the saved uptime is newer than this reading, the device likely rebooted.
        if (nowUptime >= storedIssueUptime) {
          // Copies into a fresh set because the set returned by getStringSet must not be modified.
          ids.addAll(preferences.getStringSet(UNCLAIMED_FULL_SCREEN_IDS_KEY, Collections.emptySet()));
        }
        ids.add(launchId);
        if (!preferences
            .edit()
            .putStringSet(UNCLAIMED_FULL_SCREEN_IDS_KEY, ids)
            .putLong(FULL_SCREEN_ISSUE_UPTIME_KEY, nowUptime)
            .commit()) {
          Logger.w(TAG, "Failed to persist full-screen launch");
        }
      } catch (Exception e) {
        Logger.e(TAG, "Failed to record full-screen launch", e);
      }
    }
    return launchId;
  }

  static boolean recordFullScreenLaunch(String launchId) {
    synchronized (lock) {
      try {
        SharedPreferences preferences = getPreferences();
        Set<String> ids =
            preferences.getStringSet(UNCLAIMED_FULL_SCREEN_IDS_KEY, Collections.emptySet());
        // Unknown or already claimed IDs fall through to return false.
        if (ids.contains(launchId)) {
          String lastLaunchId = preferences.getString(LAST_FULL_SCREEN_LAUNCH_ID_KEY, null);
          // Recording the current launch again changes nothing.
          if (launchId.equals(lastLaunchId)) {
            return true;
          }
          Set<String> retainedIds = new HashSet<>(ids);
          // Drops the previous launch from the unclaimed set, so {A, B} with last A becomes {B}
          // with last B; a null last ID removes nothing.
          retainedIds.remove(lastLaunchId);
          if (preferences
              .edit()
              .putStringSet(UNCLAIMED_FULL_SCREEN_IDS_KEY, retainedIds)
              .putString(LAST_FULL_SCREEN_LAUNCH_ID_KEY, launchId)
              .commit()) {
            return true;
          }
          Logger.w(TAG, "Failed to persist full-screen launch replacement");
          // A known ID still counts as recorded even if the replacement was not persisted.
          return true;
        }
      } catch (Exception e) {
        Logger.e(TAG, "Failed to record full-screen launch", e);
        return false;
      }
    }
    return false;
  }

  static boolean claimFullScreenLaunch(String launchId) {
    synchronized (lock) {
      try {
        SharedPreferences preferences = getPreferences();
        Set<String> ids =
            preferences.getStringSet(UNCLAIMED_FULL_SCREEN_IDS_KEY, Collections.emptySet());
        if (ids.contains(launchId)) {
          Set<String> claimedIds = new HashSet<>(ids);
          // Removing the ID makes a second claim of the same launch return false.
          claimedIds.remove(launchId);
          if (preferences
              .edit()
              .putStringSet(UNCLAIMED_FULL_SCREEN_IDS_KEY, claimedIds)
              .commit()) {
            return true;
          }
          // Puts the earlier set back after a failed commit, so the launch stays claimable.
          preferences.edit().putStringSet(UNCLAIMED_FULL_SCREEN_IDS_KEY, new HashSet<>(ids)).apply();
          Logger.w(TAG, "Failed to persist full-screen launch claim");
          return false;
        }
      } catch (Exception e) {
        Logger.e(TAG, "Failed to claim full-screen launch", e);
        return false;
      }
    }
    return false;
  }

  static int unclaimedFullScreenLaunchCountForTesting() {
    synchronized (lock) {
      return getPreferences()
          .getStringSet(UNCLAIMED_FULL_SCREEN_IDS_KEY, Collections.emptySet())
          .size();
    }
  }

  static void clearForTesting() {
    synchronized (lock) {
      commit(getPreferences().edit().clear());
    }
  }

  private static void commit(SharedPreferences.Editor editor) {
    if (!editor.commit()) {
      Logger.w(TAG, "Failed to persist initial notification claim");
    }
  }

  private static SharedPreferences getPreferences() {
    return ContextHolder.getApplicationContext()
        .getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
  }
}
