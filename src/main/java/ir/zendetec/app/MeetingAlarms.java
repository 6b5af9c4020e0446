/*
 * Schedules the background notification check and also receives the alarms it sets. start keeps a
 * single periodic NotifyWorker job and queues one immediate run, both of which need a network.
 * schedule, called by the worker with server-sent times, replaces all alarms with up to twelve
 * future ones. Each alarm that fires replaces any pending immediate run with a new one. stop
 * cancels the periodic job and the alarms.
 */
package ir.zendetec.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * بررسی اعلان‌ها به دو شکل زمان‌بندی می‌شود:
 * ۱) WorkManager دوره‌ای هر ۱۵ دقیقه، فقط با اتصال شبکه.
 * ۲) AlarmManager در زمان‌هایی که سرور می‌فرستد (حداکثر MAX_ALARMS) که بررسی فوری را اجرا می‌کند.
 */
public final class MeetingAlarms extends BroadcastReceiver {
  private static final String PERIODIC = "zendetec-notify";
  private static final String NOW = "zendetec-notify-now";
  /**
   * Also the number of PendingIntent slots cancelAll clears, so schedule and cancelAll share this
   * bound.
   */
  private static final int MAX_ALARMS = 12;

  private static Constraints online() {
    return new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
  }

  public static void start(Context context) {
    WorkManager wm = WorkManager.getInstance(context);
    // KEEP leaves an already scheduled periodic job and its timing untouched, so calling start on
    // every launch does not reset it.
    wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
        new PeriodicWorkRequest.Builder(NotifyWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(online()).build());
    checkNow(context, ExistingWorkPolicy.KEEP);
  }

  public static void stop(Context context) {
    WorkManager.getInstance(context).cancelUniqueWork(PERIODIC);
    cancelAll(context);
  }

  static void checkNow(Context context, ExistingWorkPolicy policy) {
    WorkManager.getInstance(context).enqueueUniqueWork(NOW, policy,
        new OneTimeWorkRequest.Builder(NotifyWorker.class)
            .setConstraints(online()).build());
  }

  /**
   * The intents are otherwise equal, so request codes 100 to 111 are what make each slot a
   * distinct PendingIntent; FLAG_UPDATE_CURRENT reuses a slot's existing entry.
   */
  private static PendingIntent intent(Context context, int index) {
    Intent i = new Intent(context, MeetingAlarms.class).setAction("ir.zendetec.app.MEETING_ALARM");
    return PendingIntent.getBroadcast(context, 100 + index, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void cancelAll(Context context) {
    AlarmManager am = context.getSystemService(AlarmManager.class);
    if (am == null) return;
    for (int i = 0; i < MAX_ALARMS; i++) am.cancel(intent(context, i));
  }

  public static void schedule(Context context, JSONArray times) {
    AlarmManager am = context.getSystemService(AlarmManager.class);
    if (am == null) return;
    // Old alarms are cleared before the null check, so a null list removes all alarms and a new
    // list fully replaces the previous one.
    cancelAll(context);
    if (times == null) return;
    long now = System.currentTimeMillis();
    int next = 0;
    // Past times and unreadable entries are skipped without using a slot. For example, [past, t1,
    // bad, t2] sets slots 0 and 1. At most twelve alarms are set, taken in array order.
    for (int i = 0; i < times.length() && next < MAX_ALARMS; i++) {
      try {
        long at = times.getLong(i);
        if (at <= now) continue;
        // RTC_WAKEUP takes wall-clock milliseconds, the same clock as now above.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent(context, next++));
      } catch (Exception ignored) { }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // زمان هشدار رسید؛ بررسی فوری جایگزین هر بررسی در صف می‌شود.
    checkNow(context, ExistingWorkPolicy.REPLACE);
  }
}
