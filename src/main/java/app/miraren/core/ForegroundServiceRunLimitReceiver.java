package app.miraren.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the run-limit alarm and stops the running foreground service when the alarm belongs to
 * its current ticket, both in the intent and in the ledger.
 */
public class ForegroundServiceRunLimitReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !ForegroundServiceRunLimitScheduler.ACTION.equals(intent.getAction())) {
      return;
    }
    ForegroundService service = ForegroundService.running;
    ForegroundServiceRunLimitScheduler.Ticket ticket = service == null ? null : service.ticket;
    if (ticket == null
        || !ForegroundServiceRunLimitScheduler.matches(ticket, intent)
        || !ForegroundServiceRunLimitScheduler.ledgerMatches(ticket)) {
      ForegroundServiceRunLimitScheduler.marker("EXPIRY_IGNORED", ticket, "no matching run");
      return;
    }
    ForegroundServiceRunLimitScheduler.marker("EXPIRY_STOPPED", ticket, "run stopped");
    service.stopRun();
  }
}
