package ir.zendetec.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the device's part under Robolectric: an installed WebView package and WorkManager's
 * start-up provider, which the manifest declares but Robolectric does not create.
 */
final class Device {
  private Device() {}

  static void prepare() {
    final PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // A validated network, which WorkManager's network constraint waits for.
    final ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), capabilities);
    // WorkManager and androidx.startup keep static instances that would outlive the application
    // of an earlier test.
    WorkManagerImpl.setDelegate(null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    // A new process: no activity of the app is visible yet.
    ReflectionHelpers.setStaticField(MainActivity.class, "visible", false);
    Robolectric.setupContentProvider(InitializationProvider.class, "ir.zendetec.app.androidx-startup");
  }

  /** Starts MainActivity as the launcher does, with the intent's extras. */
  static ActivityController<MainActivity> launch(Intent extras) {
    final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    if (extras != null) intent.putExtras(extras);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  /** The WebView's part of a page start: its client reports the URL. */
  static void showPage(MainActivity activity, String url) {
    final WebView view = webView(activity);
    shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
  }

  /** Calls a ZendetecShell method as a page does and returns the bridge's reply. */
  static String callPlugin(MainActivity activity, String method, String options) throws Exception {
    final WebView view = webView(activity);
    ((MessageHandler) shadowOf(view).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"ZendetecShell\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
    // Plugin methods run in order on the bridge's plugin thread; then the reply reaches the page.
    final CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    done.await(5, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(view).getLastEvaluatedJavascript().replace("\\/", "/");
  }
}
