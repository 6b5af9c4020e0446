/*
 * Posts the organisation's notifications on the app's single channel. Tapping one opens
 * MainActivity with the open_url extra that rememberOpenUrl and onNewIntent read.
 */
package ir.zendetec.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/** کانال و نمایش اعلان‌های سازمان. */
public final class Notifier {
  private static final String CHANNEL = "zendetec";

  private Notifier() {}

  public static void ensureChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    context.getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, "اعلان‌های سازمان", NotificationManager.IMPORTANCE_DEFAULT));
  }

  /** Android 13 and later also need the runtime POST_NOTIFICATIONS grant. */
  public static boolean allowed(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return false;
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

  public static void show(Context context, int id, String title, String body, String url) {
    if (!allowed(context)) return;
    ensureChannel(context);
    final Intent open = new Intent(context, MainActivity.class)
        .putExtra("open_url", url)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The id is the request code, so each notification keeps its own url.
    final PendingIntent tap = PendingIntent.getActivity(context, id, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationManagerCompat.from(context).notify(id, new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_notify)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setContentIntent(tap)
        .build());
  }
}
