/*
 * Polls the organisation's notifications endpoint using the WebView's session cookie, and turns
 * the reply into system notifications and new alarm times. It remembers the newest value seen, per
 * origin, in zendetec_notify preferences and sends it as the after parameter. Every outcome reports
 * success, so WorkManager never retries a run; after a failed poll, the next periodic or
 * alarm-triggered run simply tries again.
 */
package ir.zendetec.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyWorker extends Worker {
  private static final String PREFS = "zendetec_notify";

  public NotifyWorker(Context ctx, WorkerParameters params) { super(ctx, params); }

  @Override
  public Result doWork() {
    Context ctx = getApplicationContext();
    String base = OrgStore.origin(ctx);
    if (base == null) return Result.success();                 // سازمانی انتخاب نشده

    String cookie = CookieManager.getInstance().getCookie(base);
    // Without a cookie for the origin, no request is made.
    if (cookie == null || cookie.isEmpty()) return Result.success();

    SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String key = "last:" + base;
    // -1 marks the first run, and in that case the query omits after.
    long last = p.getLong(key, -1);

    try {
      String query = last >= 0 ? "?after=" + last : "";
      JSONObject data = fetch(base + "/app/notifications.json" + query, cookie);
      if (data == null) return Result.success();              // پاسخ ۲۰۰ نبود

      JSONArray items = data.optJSONArray("items");
      // وقتی برنامه باز است اعلان سیستمی نشان داده نمی‌شود.
      if (items != null && !MainActivity.isVisible()) {
        for (int i = 0; i < items.length(); i++) {
          JSONObject n = items.getJSONObject(i);
          String url = n.optString("url", "");
          // Off-origin links are replaced by the site root; an empty url stays empty.
          if (!url.isEmpty() && !Origins.sameOrigin(base, url)) url = base + "/";
          Notifier.show(ctx, n.optInt("id"), n.optString("title"),
                        n.optString("body"), url);
        }
        // more counts items the reply did not include, and they are summed up in one extra
        // notification that points at the notifications page.
        int more = data.optInt("more", 0);
        if (more > 0) Notifier.show(ctx, 1, "اعلان‌های بیشتر",
            "و " + Persian.digits(more) + " اعلان دیگر در سایت سازمان",
            base + "/notifications/");
      }
      // Stored even while the app is visible, so items skipped then are not shown later. Without
      // latest, the old value is kept, or 0 on the first run.
      p.edit().putLong(key, data.optLong("latest", Math.max(last, 0))).apply();
      // Runs after every successful reply; a missing alarms array clears all alarms.
      MeetingAlarms.schedule(ctx, data.optJSONArray("alarms"));
    } catch (IOException | JSONException ignored) { }         // فعلاً آفلاین است؛ دفعهٔ بعد
    return Result.success();
  }

  private JSONObject fetch(String url, String cookie) throws IOException, JSONException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(15000);
    // A redirect is not followed; it yields a non-200 code and so null.
    conn.setInstanceFollowRedirects(false);                   // redirect دنبال نمی‌شود
    conn.setRequestProperty("Cookie", cookie);
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("User-Agent", "ZendetecApp/1.0.1 (notify)");
    try {
      if (conn.getResponseCode() != 200) return null;
      try (InputStream in = conn.getInputStream();
           ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0 && out.size() < 256 * 1024) out.write(buf, 0, n);
        return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
      }
    } finally {
      conn.disconnect();
    }
  }
}
