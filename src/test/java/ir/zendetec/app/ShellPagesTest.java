package ir.zendetec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.lang.reflect.Proxy;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the shell pages ask of the ZendetecShell plugin, and the offline page. */
@RunWith(RobolectricTestRunner.class)
public class ShellPagesTest {
  private static final String ORG = "https://agency.example";
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    Device.prepare();
  }

  @Test
  public void choosingAnOrganisationStoresItAndRestartsTheShell() throws Exception {
    final ActivityController<MainActivity> shell = Device.launch(null);
    final MainActivity chooser = shell.get();
    final String bad = Device.callPlugin(chooser, "setOrg", "{\"origin\":\"ftp://agency.example\"}");
    assertTrue(bad.contains("\"success\":false") && bad.contains("نشانی سازمان درست نیست."));
    assertNull(OrgStore.origin(app));
    assertSame(chooser, shell.get());

    Device.callPlugin(chooser, "setOrg",
        "{\"origin\":\" Agency.Example:443 \",\"name\":\"Agency\",\"next\":\"" + ORG + "/meetings/3\"}");
    assertEquals(ORG, OrgStore.origin(app));
    assertEquals("Agency", OrgStore.name(app));
    assertNotSame(chooser, shell.get());
    assertArrayEquals(new String[] { "agency.example" }, shell.get().getBridge().getConfig().getAllowNavigation());
    final String org = Device.callPlugin(shell.get(), "getOrg", "{}");
    assertTrue(org.contains("\"origin\":\"" + ORG + "\"") && org.contains("\"next\":\"" + ORG + "/meetings/3\""));
    assertFalse(Device.callPlugin(shell.get(), "getOrg", "{}").contains("\"next\""));
  }

  @Test
  public void anOffOriginNextIsNotKept() throws Exception {
    Device.callPlugin(Device.launch(null).get(), "setOrg", "{\"origin\":\"agency.example\",\"next\":\"https://other.example/\"}");
    assertEquals(ORG, OrgStore.origin(app));
    assertNull(OrgStore.takeNext(app));
  }

  /** An organisation's shell with its checks queued and one meeting alarm set. */
  private ActivityController<MainActivity> launchWithOrganisationAndAlarm() {
    OrgStore.save(app, ORG, "Agency");
    final ActivityController<MainActivity> shell = Device.launch(null);
    MeetingAlarms.schedule(app, new JSONArray().put(System.currentTimeMillis() + 60_000));
    return shell;
  }

  private void assertCleared(ActivityController<MainActivity> shell, MainActivity before) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(OrgStore.origin(app));
    assertEquals(WorkInfo.State.CANCELLED,
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("zendetec-notify").get().get(0).getState());
    assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    assertNotSame(before, shell.get());
  }

  @Test
  public void resetOrgClearsTheOrganisation() throws Exception {
    final ActivityController<MainActivity> shell = launchWithOrganisationAndAlarm();
    final MainActivity before = shell.get();
    Device.callPlugin(before, "resetOrg", "{}");
    assertCleared(shell, before);
  }

  @Test
  public void changeOrgWorksOnlyOnAnOrganisationPage() throws Exception {
    final ActivityController<MainActivity> shell = launchWithOrganisationAndAlarm();
    final MainActivity before = shell.get();
    final NativeApi api = (NativeApi) shadowOf(Device.webView(before)).getJavascriptInterface("ZendetecNative");
    Device.showPage(before, "https://localhost/");
    api.changeOrg();
    assertEquals(ORG, OrgStore.origin(app));

    Device.showPage(before, ORG + "/profile");
    api.changeOrg();
    assertCleared(shell, before);
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) ->
            method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? mainFrame : null);
  }

  @Test
  public void aFailedOrganisationPageShowsTheOfflinePage() {
    OrgStore.save(app, ORG, "Agency");
    final WebView view = Device.webView(Device.launch(null).get());
    final String shown = shadowOf(view).getLastLoadedUrl();
    shadowOf(view).getWebViewClient().onReceivedError(view, request(ORG + "/logo.png", false), null);
    shadowOf(view).getWebViewClient().onReceivedError(view, request("https://other.example/", true), null);
    assertEquals(shown, shadowOf(view).getLastLoadedUrl());

    shadowOf(view).getWebViewClient().onReceivedError(view, request(ORG + "/a?b=1&c=2#d", true), null);
    assertEquals("https://localhost/offline.html?retry=https%3A%2F%2Fagency.example%2Fa%3Fb%3D1%26c%3D2%23d",
        shadowOf(view).getLastLoadedUrl());
  }
}
