package ir.zendetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainActivity started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    Device.prepare();
  }

  @Test
  public void withoutOrganisationTheBridgeShowsTheLocalShell() throws Exception {
    final MainActivity activity = Device.launch(null).get();
    final WebView view = Device.webView(activity);
    assertEquals("https://localhost", activity.getBridge().getLocalUrl());
    assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://localhost"));
    assertNotNull(activity.getBridge().getPlugin("ZendetecShell"));
    assertTrue(shadowOf(view).getWebViewClient() instanceof ShellWebViewClient);
    assertTrue(shadowOf(view).getJavascriptInterface("ZendetecNative") instanceof NativeApi);
    assertNotNull(shadowOf(view).getDownloadListener());
    assertNull(context.getSystemService(NotificationManager.class).getNotificationChannel("zendetec"));
    assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("zendetec-notify").get().isEmpty());
  }

  @Test
  public void withOrganisationChecksAreQueuedAndPermissionAskedOnce() throws Exception {
    OrgStore.save(context, "https://agency.example", "Agency");
    final MainActivity activity = Device.launch(null).get();
    assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("zendetec"));
    final List<WorkInfo> periodic = WorkManager.getInstance(context).getWorkInfosForUniqueWork("zendetec-notify").get();
    assertEquals(1, periodic.size());
    assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("zendetec-notify-now").get().size());
    assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

    final MainActivity again = Device.launch(null).get();
    assertNull(shadowOf(again).getLastRequestedPermission());
  }
}
