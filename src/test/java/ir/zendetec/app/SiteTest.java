package ir.zendetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** open_url, the ZendetecNative site API, recordings and WebView downloads. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {
  private static final String ORG = "https://agency.example";
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> shell;
  private NativeApi api;

  @Before
  public void setUp() {
    Device.prepare();
    OrgStore.save(app, ORG, "Agency");
  }

  private MainActivity launch(Intent extras) {
    shell = Device.launch(extras);
    api = (NativeApi) shadowOf(Device.webView(shell.get())).getJavascriptInterface("ZendetecNative");
    return shell.get();
  }

  private ShadowDownloadManager downloads() {
    return shadowOf(app.getSystemService(DownloadManager.class));
  }

  @Test
  public void openUrlOfTheOrganisationIsOpened() throws Exception {
    final MainActivity activity = launch(new Intent().putExtra("open_url", ORG + "/meetings/5"));
    assertTrue(Device.callPlugin(activity, "getOrg", "{}").contains("\"next\":\"" + ORG + "/meetings/5\""));
    assertFalse(Device.callPlugin(activity, "getOrg", "{}").contains("\"next\""));

    final String shown = shadowOf(Device.webView(activity)).getLastLoadedUrl();
    shell.newIntent(new Intent().putExtra("open_url", "https://other.example/meetings/6"));
    assertEquals(shown, shadowOf(Device.webView(activity)).getLastLoadedUrl());
    shell.newIntent(new Intent().putExtra("open_url", ORG + "/meetings/6"));
    assertEquals(ORG + "/meetings/6", shadowOf(Device.webView(activity)).getLastLoadedUrl());

    launch(new Intent().putExtra("open_url", "https://other.example/meetings/7"));
    assertNull(OrgStore.takeNext(app));
  }

  @Test
  public void siteApiAnswersOnOrganisationPagesOnly() throws Exception {
    final MainActivity activity = launch(null);
    assertEquals("", new JSONObject(api.info()).getString("org"));
    assertEquals("off", api.notifications());
    shadowOf(app).clearNextStartedActivities();
    api.openNotificationSettings();
    assertNull(shadowOf(app).getNextStartedActivity());

    Device.showPage(activity, ORG + "/home");
    assertEquals(ORG, new JSONObject(api.info()).getString("org"));
    shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    assertEquals("on", api.notifications());
    api.openNotificationSettings();
    final Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
    assertEquals("ir.zendetec.app", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
  }

  @Test
  public void recordingsAreStartedListedAndDeleted() throws Exception {
    final MainActivity activity = launch(null);
    assertEquals("[]", api.downloads());
    Device.showPage(activity, ORG + "/recordings");
    assertEquals("started", api.download(ORG + "/r/1.mp4", "meet-1", "Meeting 1", "Board", "video"));
    assertEquals("exists", api.download(ORG + "/r/1.mp4", "meet-1", "Meeting 1", "Board", "video"));
    assertEquals("error", api.download(ORG + "/r/2.mp4", "../", "Meeting 2", "Board", "video"));
    assertEquals("error", api.download("https://other.example/r/2.mp4", "meet-2", "Meeting 2", "Board", "video"));
    Thread.sleep(5);
    assertEquals("started", api.download(ORG + "/r/2.m4a", "meet-2", "Meeting 2", "Board", "audio"));

    JSONArray list = new JSONArray(api.downloads());
    final JSONObject older = list.getJSONObject(1);
    assertEquals("meet-2", list.getJSONObject(0).getString("key"));
    assertTrue(list.getJSONObject(0).getString("path").endsWith("/recordings/meet-2.m4a"));
    final DownloadManager.Request first = downloads().getRequest(older.getLong("downloadId"));
    shadowOf(first).setBytesSoFar(512);
    shadowOf(first).setTotalSize(2048);
    shadowOf(downloads().getRequest(list.getJSONObject(0).getLong("downloadId"))).setStatus(DownloadManager.STATUS_FAILED);
    list = new JSONArray(api.downloads());
    assertEquals("failed", list.getJSONObject(0).getString("status"));
    assertEquals("running", list.getJSONObject(1).getString("status"));
    assertEquals(25, list.getJSONObject(1).getInt("progress"));
    assertEquals("started", api.download(ORG + "/r/2.m4a", "meet-2", "Meeting 2", "Board", "audio"));

    shadowOf(first).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    Files.write(new File(older.getString("path")).toPath(), new byte[] { 1, 2, 3 });
    final String listed = Device.callPlugin(activity, "listDownloads", "{}");
    assertTrue(listed.contains("\"status\":\"done\",\"progress\":100,\"size\":3") && listed.contains("\"org\":\"" + ORG + "\""));
    Device.callPlugin(activity, "deleteDownload", "{\"key\":\"meet-1\"}");
    assertEquals(1, new JSONArray(api.downloads()).length());
    assertFalse(new File(older.getString("path")).exists());

    api.openDownloads();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://localhost/downloads.html", shadowOf(Device.webView(activity)).getLastLoadedUrl());
  }

  @Test
  public void webViewDownloadsOfTheOrganisationAreQueued() {
    final DownloadListener listener = shadowOf(Device.webView(launch(null))).getDownloadListener();
    CookieManager.getInstance().setCookie(ORG, "session=s3cret");
    listener.onDownloadStart("https://other.example/f.pdf", "UA/1", null, "application/pdf", 10);
    assertEquals(0, downloads().getRequestCount());

    listener.onDownloadStart(ORG + "/files/r.pdf?v=2", "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
    assertEquals(1, downloads().getRequestCount());
    final DownloadManager.Request request = downloads().getRequest(0);
    assertEquals("report.pdf", shadowOf(request).getTitle().toString());
    assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
    assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=s3cret")));
    assertEquals("دانلود «report.pdf» شروع شد", ShadowToast.getTextOfLatestToast());

    listener.onDownloadStart(ORG + "/app.apk?v=3", "UA/1", null, "application/octet-stream", 10);
    final Intent browser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(ORG + "/app.apk?v=3", browser.getDataString());
    assertEquals(1, downloads().getRequestCount());
  }
}
