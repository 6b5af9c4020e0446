/*
 * Hosts the Capacitor bridge that shows both the local shell pages and the organisation's site,
 * and other classes call into it. onCreate builds config before calling super.onCreate, then
 * installs the WebView client, the ZendetecNative JavaScript object and the download listener. Only
 * when an organisation origin is stored does it set up the notification channel, background checks
 * and the permission prompt. A static visibility flag read by NotifyWorker and a current-URL field
 * fed by setCurrentUrl decide whether notifications are posted and whether page requests are
 * honoured.
 */
package ir.zendetec.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

public class MainActivity extends BridgeActivity {
  /** با onResume/onPause تنظیم می‌شود و NotifyWorker آن را می‌خواند. */
  private static volatile boolean visible = false;
  public static boolean isVisible() { return visible; }

  /** آخرین URL صفحه که با setCurrentUrl داده شده. */
  private volatile String currentUrl = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins and config are set up before super.onCreate, which creates the bridge.
    registerPlugin(ZendetecShellPlugin.class);
    final String org = OrgStore.origin(this);

    // open_url ِ intent شروع فقط اگر هم‌مبدأ سازمان باشد نگه داشته می‌شود.
    rememberOpenUrl(getIntent(), org);

    final CapConfig.Builder builder = new CapConfig.Builder(this)
        .setAndroidScheme("https")
        .setHostname("localhost")
        .setAppendedUserAgentString("ZendetecApp/1.0.1")
        .setBackgroundColor("#F3F6FB")
        .setCaptureInput(false)
        .setAllowMixedContent(false);

    // ناوبری فقط به هاست سازمان مجاز است.
    if (org != null) builder.setAllowNavigation(new String[] { Origins.host(org) });

    config = builder.create();
    super.onCreate(savedInstanceState);

    // Must follow super.onCreate, because bridge only exists after it.
    bridge.setWebViewClient(new ShellWebViewClient(bridge, this));

    bridge.getWebView().addJavascriptInterface(new NativeApi(this), "ZendetecNative");

    // دانلودهای WebView به FileDownloads سپرده می‌شوند.
    bridge.getWebView().setDownloadListener((url, userAgent, disposition, mime, length) ->
        FileDownloads.handle(MainActivity.this, url, userAgent, disposition, mime));

    if (org != null) {
      Notifier.ensureChannel(this);
      MeetingAlarms.start(this);
      askNotificationPermissionOnce();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // While this is true, NotifyWorker posts no system notifications.
    visible = true;
  }

  @Override
  public void onPause() {
    visible = false;
    super.onPause();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // For an activity that is already running, open_url is loaded straight away, but only when it
    // is same-origin with the organisation and the bridge exists.
    super.onNewIntent(intent);
    final String url = intent == null ? null : intent.getStringExtra("open_url");
    if (url != null && Origins.sameOrigin(OrgStore.origin(this), url) && bridge != null)
      bridge.getWebView().loadUrl(url);
  }

  /**
   * At launch the URL is stored through OrgStore.setNext instead of loaded, because this runs
   * before super.onCreate has created the WebView.
   */
  private void rememberOpenUrl(Intent intent, String org) {
    final String url = intent == null ? null : intent.getStringExtra("open_url");
    if (url != null && Origins.sameOrigin(org, url)) OrgStore.setNext(this, url);
  }

  private void askNotificationPermissionOnce() {
    // Only Android 13 and later need the runtime POST_NOTIFICATIONS grant. The asked flag in
    // zendetec_notify is set before requesting, so the prompt appears at most once even if it is
    // dismissed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || Notifier.allowed(this)) return;
    final SharedPreferences p = getSharedPreferences("zendetec_notify", MODE_PRIVATE);
    if (p.getBoolean("asked", false)) return;
    p.edit().putBoolean("asked", true).apply();
    ActivityCompat.requestPermissions(this,
        new String[] { Manifest.permission.POST_NOTIFICATIONS }, 7);
  }

  /** ناوبری تمام‌صفحه به یک صفحهٔ خود شِل (مثل downloads.html). */
  public void openLocal(String page) {
    // Touches the WebView, so it must run on the UI thread; NativeApi posts it there.
    bridge.getWebView().loadUrl(bridge.getLocalUrl() + "/" + page);
  }

  public void setCurrentUrl(String url) { currentUrl = url == null ? "" : url; }

  public boolean onOrgPage() {
    // currentUrl starts empty, so this is false until setCurrentUrl has reported a same-origin
    // page.
    return Origins.sameOrigin(OrgStore.origin(this), currentUrl);
  }

  /** بازسازی Activity روی نخ UI. */
  public void restartShell() {
    runOnUiThread(this::recreate);
  }
}
