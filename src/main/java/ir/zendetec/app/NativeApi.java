/*
 * Exposes the ZendetecNative JavaScript object. Most methods act, or reveal the stored origin, only
 * when onOrgPage confirms that the last reported page URL is on the organisation's origin.
 * Otherwise they return an empty or error value. notifications answers on any page.
 */
package ir.zendetec.app;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/** رابط جاوااسکریپت ZendetecNative؛ بیشتر متدها فقط روی صفحهٔ سازمان کار می‌کنند. */
public class NativeApi {
  private final MainActivity activity;

  public NativeApi(MainActivity activity) { this.activity = activity; }

  @JavascriptInterface
  public String info() {
    JSONObject o = new JSONObject();
    try {
      o.put("app", "zendetec");
      o.put("version", "1.0.1");
      o.put("versionCode", 2);
      // Other pages get an empty org instead of the stored origin.
      o.put("org", activity.onOrgPage() ? OrgStore.origin(activity) : "");
    } catch (JSONException ignored) { }
    return o.toString();
  }

  @JavascriptInterface
  public String notifications() {
    return Notifier.allowed(activity) ? "on" : "off";
  }

  @JavascriptInterface
  public void openNotificationSettings() {
    if (!activity.onOrgPage()) return;
    Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(i);
  }

  @JavascriptInterface
  public String download(String url, String key, String title, String subtitle, String kind) {
    // Both the calling page and the download URL must be on the organisation's origin.
    if (!activity.onOrgPage() || !Origins.sameOrigin(OrgStore.origin(activity), url)) return "error";
    return Downloads.start(activity, url, key, title, subtitle, kind);
  }

  @JavascriptInterface
  public String downloads() {
    if (!activity.onOrgPage()) return "[]";
    return Downloads.list(activity).toString();
  }

  @JavascriptInterface
  public void openDownloads() {
    if (!activity.onOrgPage()) return;
    // JavaScript interface calls arrive off the UI thread, so loading the page is posted to it.
    activity.runOnUiThread(() -> activity.openLocal("downloads.html"));
  }

  @JavascriptInterface
  public void changeOrg() {
    if (!activity.onOrgPage()) return;
    // Alarms are stopped before the origin is cleared, and then the activity is recreated, so
    // onCreate runs again without a stored organisation.
    MeetingAlarms.stop(activity);
    OrgStore.clear(activity);
    activity.restartShell();
  }
}
