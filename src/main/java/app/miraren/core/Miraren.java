package app.miraren.core;

import android.content.Intent;

/**
 * Checks and records full-screen launches. A launch carries the id that
 * InitialNotificationLedger.issueFullScreenLaunchId handed out when it was posted.
 */
final class Miraren {
  static final String EXTRA_FULL_SCREEN_LAUNCH_ID = "app.miraren.core.FULL_SCREEN_LAUNCH_ID";

  private Miraren() {}

  static boolean isValidFullScreenLaunch(Intent intent) {
    String launchId = intent.getStringExtra(EXTRA_FULL_SCREEN_LAUNCH_ID);
    return launchId != null && !launchId.isEmpty();
  }

  /**
   * Returns false when the id was never issued, or recording it failed.
   */
  static boolean recordFullScreenLaunch(Intent launchIntent) {
    String launchId = launchIntent.getStringExtra(EXTRA_FULL_SCREEN_LAUNCH_ID);
    return launchId != null && InitialNotificationLedger.recordFullScreenLaunch(launchId);
  }
}
