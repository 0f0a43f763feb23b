/*
 * Handles a full-screen notification launch: it turns the screen on over the lock screen, checks
 * the incoming intent, and starts the same-package activity carried inside it with the outer
 * intent's extras.
 */
package app.miraren.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class FullScreenNotificationActivity extends Activity {
  static final String ACTION = "app.miraren.core.FULL_SCREEN_LAUNCH";
  static final String LAUNCH_INTENT = "app.miraren.core.FULL_SCREEN_CONSUMER";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    //noinspection deprecation
    getWindow()
        .addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    super.onCreate(savedInstanceState);
    launchConsumer(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    launchConsumer(intent);
  }

  /**
   * The nested intent must name a component in this package that resolves to an activity. It
   * receives the outer extras minus the nested intent itself, and the activity always finishes,
   * even on failure.
   */
  private void launchConsumer(Intent intent) {
    try {
      if (intent == null
          || !ACTION.equals(intent.getAction())
          || !Miraren.isValidFullScreenLaunch(intent)) {
        return;
      }
      Intent consumer = intent.getParcelableExtra(LAUNCH_INTENT);
      if (consumer == null
          || consumer.getComponent() == null
          || !getPackageName().equals(consumer.getComponent().getPackageName())) {
        return;
      }
      if (getPackageManager().resolveActivity(consumer, 0) == null) {
        return;
      }
      Intent launchIntent = new Intent(consumer);
      Bundle payload = new Bundle(intent.getExtras());
      launchIntent.replaceExtras(payload);
      launchIntent.removeExtra(LAUNCH_INTENT);
      // Sets the shared application context if none is set yet, before the launch is recorded.
      if (ContextHolder.getApplicationContext() == null) {
        ContextHolder.setApplicationContext(getApplicationContext());
      }
      Miraren.recordFullScreenLaunch(launchIntent);
      startActivity(launchIntent);
    } catch (Exception e) {
      Logger.e(
          FullScreenNotificationActivity.class.getSimpleName(),
          "Failed to launch full-screen consumer",
          e);
    } finally {
      finish();
    }
  }
}
