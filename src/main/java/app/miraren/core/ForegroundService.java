package app.miraren.core;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.UUID;

/**
 * A dataSync foreground service. A start intent carries the notification to show, its id and
 * optionally a best-effort stop-after duration; with a duration, a run-limit alarm is armed that
 * ForegroundServiceRunLimitReceiver answers by stopping the run.
 */
public class ForegroundService extends Service {
  private static final String TAG = "ForegroundService";
  static final String EXTRA_NOTIFICATION = "app.miraren.core.NOTIFICATION";
  static final String EXTRA_NOTIFICATION_ID = "app.miraren.core.NOTIFICATION_ID";
  static final String EXTRA_STOP_AFTER_MS = "app.miraren.core.STOP_AFTER_MS";
  /** Present only on diagnostic runs. */
  static final String EXTRA_DIAGNOSTIC_RUN = "app.miraren.core.DIAGNOSTIC_RUN";

  /** The instance whose run the run-limit receiver may stop. */
  static volatile ForegroundService running;

  private final String instanceId = UUID.randomUUID().toString();
  private final Object epoch = new Object();
  private long generation;
  ForegroundServiceRunLimitScheduler.Ticket ticket;

  String alarmInstanceId() {
    return instanceId;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification notification =
        intent == null ? null : intent.getParcelableExtra(EXTRA_NOTIFICATION);
    if (notification == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    int id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 1);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(id, notification);
    }
    long promotedElapsed = SystemClock.elapsedRealtime();
    running = this;
    // A new start replaces the previous run's ticket.
    cancelTicket();
    long duration = intent.getLongExtra(EXTRA_STOP_AFTER_MS, 0);
    if (duration > 0) {
      try {
        String run = intent.getStringExtra(EXTRA_DIAGNOSTIC_RUN);
        ForegroundServiceRunLimitScheduler.Request request = run == null
            ? ForegroundServiceRunLimitScheduler.publicRequest(
                this, duration, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            : new ForegroundServiceRunLimitScheduler.Request(this, run, duration);
        ticket = new ForegroundServiceRunLimitScheduler.Ticket(
            this, epoch, ++generation, startId, request, promotedElapsed);
        ForegroundServiceRunLimitScheduler.arm(ticket);
      } catch (Exception e) {
        Logger.e(TAG, "Run limit not armed", e);
      }
    }
    return START_NOT_STICKY;
  }

  /** Ends the run when its run-limit alarm fired. */
  void stopRun() {
    cancelTicket();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  private void cancelTicket() {
    if (ticket != null) {
      ForegroundServiceRunLimitScheduler.cancel(ticket);
      ticket = null;
    }
  }

  @Override
  public void onDestroy() {
    cancelTicket();
    if (running == this) {
      running = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
