package ir.zendetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.OrgSite;

/** Background checks against the organisation site stand-in, alarms and taps. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private OrgSite site;
  private String origin;

  @Before
  public void setUp() throws Exception {
    Device.prepare();
    shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    site = new OrgSite(0, "session=s3cret");
    origin = "http://localhost:" + site.port();
    OrgStore.save(app, origin, "Agency");
    CookieManager.getInstance().setCookie(origin, "session=s3cret");
  }

  @After
  public void tearDown() {
    site.stop();
  }

  /** Runs the immediate check through WorkManager, as the app queues it, until it has finished. */
  private void check() throws Exception {
    final WorkManager work = WorkManager.getInstance(app);
    final List<WorkInfo> before = work.getWorkInfosForUniqueWork("zendetec-notify-now").get();
    MeetingAlarms.checkNow(app, ExistingWorkPolicy.REPLACE);
    for (int i = 0; i < 250; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (WorkInfo info : work.getWorkInfosForUniqueWork("zendetec-notify-now").get()) {
        if (!before.contains(info) && info.getState() == WorkInfo.State.SUCCEEDED) return;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("the check did not finish");
  }

  private ShadowNotificationManager notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class));
  }

  private List<Notification> posted() {
    return notifications().getAllNotifications();
  }

  private long latest() {
    return app.getSharedPreferences("zendetec_notify", 0).getLong("last:" + origin, -1);
  }

  @Test
  public void newItemsBecomeNotificationsAndAlarmsOnce() throws Exception {
    final long soon = System.currentTimeMillis() + 3_600_000;
    for (int id = 1; id <= 7; id++) site.addItem(id, "t" + id, "b" + id, origin + "/n/" + id);
    site.addItem(8, "off", "site", "https://elsewhere.example/x");
    site.addAlarm(soon);
    check();
    assertEquals("/app/notifications.json", site.requests.get(0));
    // Five items fit one page; the three others are summed up in Persian digits.
    assertEquals(6, posted().size());
    final Notification more = notifications().getNotification(1);
    assertEquals("و ۳ اعلان دیگر در سایت سازمان", shadowOf(more).getContentText().toString());
    assertEquals(origin + "/notifications/", shadowOf(more.contentIntent).getSavedIntent().getStringExtra("open_url"));
    final Notification offOrigin = notifications().getNotification(8);
    assertEquals(origin + "/", shadowOf(offOrigin.contentIntent).getSavedIntent().getStringExtra("open_url"));
    assertEquals(8, latest());
    assertEquals(soon, shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());

    site.addItem(9, "t9", "b9", origin + "/n/9");
    check();
    assertEquals("/app/notifications.json?after=8", site.requests.get(1));
    assertEquals(7, posted().size());
    assertEquals(9, latest());
  }

  @Test
  public void noCookieMakesNoRequestAndVisibleAppPostsNothing() throws Exception {
    site.addItem(4, "t", "b", origin + "/");
    CookieManager.getInstance().removeAllCookies(null);
    check();
    assertTrue(site.requests.isEmpty());

    // Capacitor drops session cookies at launch; the user then signs in on the site.
    Device.launch(null).get();
    CookieManager.getInstance().setCookie(origin, "session=s3cret");
    check();
    assertTrue(posted().isEmpty());
    assertEquals(4, latest());
  }

  @Test
  public void alarmsAreCappedAndFiringOneReplacesTheImmediateCheck() throws Exception {
    final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    final long now = System.currentTimeMillis();
    final JSONArray times = new JSONArray().put(now - 1000).put("bad");
    for (int i = 1; i <= 14; i++) times.put(now + i * 60_000L);
    MeetingAlarms.schedule(app, times);
    final List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
    assertEquals(12, scheduled.size());
    assertEquals(now + 60_000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

    // Offline, so the immediate check that start queues is still waiting when the alarm fires.
    final ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
    shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    MeetingAlarms.start(app);
    final WorkManager work = WorkManager.getInstance(app);
    final UUID queued = work.getWorkInfosForUniqueWork("zendetec-notify-now").get().get(0).getId();
    shadowOf(alarms).peekNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    final List<WorkInfo> after = work.getWorkInfosForUniqueWork("zendetec-notify-now").get();
    assertEquals(1, after.size());
    assertNotEquals(queued, after.get(0).getId());

    MeetingAlarms.stop(app);
    assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("zendetec-notify").get().get(0).getState());
  }

  @Test
  public void tappingANotificationOpensItsUrl() throws Exception {
    Notifier.show(app, 21, "t", "b", origin + "/meetings/21");
    final Intent tap = shadowOf(notifications().getNotification(21).contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

    // Started fresh, the url becomes getOrg's next.
    final MainActivity activity = Device.launch(tap).get();
    assertTrue(Device.callPlugin(activity, "getOrg", "{}").contains("\"next\":\"" + origin + "/meetings/21\""));
  }
}
