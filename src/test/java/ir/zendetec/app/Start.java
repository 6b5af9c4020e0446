package ir.zendetec.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here: MainActivity under Robolectric, as the launcher starts it, and
 * prints what the bridge loaded. Not a test (surefire runs it only when named); see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void launch() {
    Device.prepare();
    final MainActivity activity = Device.launch(null).get();
    System.out.println("Bridge loaded " + shadowOf(Device.webView(activity)).getLastLoadedUrl()
        + " (organisation: " + OrgStore.origin(activity) + ")");
  }
}
