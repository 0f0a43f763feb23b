package app.miraren.core;

import android.content.Context;

/**
 * Holds the application context for the package's static helpers, such as the ledger.
 */
final class ContextHolder {
  private static volatile Context applicationContext;

  private ContextHolder() {}

  static Context getApplicationContext() {
    return applicationContext;
  }

  static void setApplicationContext(Context context) {
    applicationContext = context;
  }
}
