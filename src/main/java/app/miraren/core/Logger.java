package app.miraren.core;

import android.util.Log;

/**
 * Writes the package's warnings and errors to Android's log.
 */
final class Logger {
  private Logger() {}

  static void e(String tag, String message, Throwable throwable) {
    Log.e(tag, message, throwable);
  }

  static void w(String tag, String message) {
    Log.w(tag, message);
  }
}
