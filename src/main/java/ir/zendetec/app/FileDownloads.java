/*
 * Handles downloads started inside the WebView. Links outside the organisation's origin are
 * ignored, and APKs are handed to an external browser. Everything else is queued with
 * DownloadManager using the page's user agent and cookies, and if queuing throws, the link opens
 * in the browser instead.
 */
package ir.zendetec.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

/**
 * دانلودهای WebView روی سایت سازمان را با DownloadManager (همراه کوکی نشست) می‌گیرد؛
 * APK و خطاها در مرورگر باز می‌شوند.
 */
public final class FileDownloads {
  private static final String APK = "application/vnd.android.package-archive";

  private FileDownloads() {}

  public static void handle(MainActivity activity, String url, String userAgent, String disposition, String mime) {
    final String org = OrgStore.origin(activity);
    if (url == null || !Origins.sameOrigin(org, url)) return;   // فقط روی سایت سازمان
    // Cutting off the query string lets the extension check still match, e.g. "file.apk?v=2"
    // becomes "file.apk".
    final String path = url.split("\\?")[0];

    // APK به مرورگر سپرده می‌شود.
    if (APK.equals(mime) || path.endsWith(".apk")) {
      openInBrowser(activity, url);
      return;
    }

    // The name is guessed from Content-Disposition, the URL and the MIME type. It serves as the
    // notification title and, on API 29 and later, as the file name under Download/Zendetec.
    final String name = URLUtil.guessFileName(url, disposition, mime);
    final DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
        .setTitle(name)
        .setMimeType(mime)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .addRequestHeader("User-Agent", userAgent);

    // کوکی نشست سایت هم فرستاده می‌شود.
    final String cookie = CookieManager.getInstance().getCookie(url);
    if (cookie != null) req.addRequestHeader("Cookie", cookie);

    // Android 10+ (API 29): ذخیرهٔ عمومی زیر Download/Zendetec
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Zendetec/" + name);

    // Below API 29 no destination is set, so DownloadManager uses its own default location.
    try {
      final DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
      dm.enqueue(req);
      Toast.makeText(activity, "دانلود «" + name + "» شروع شد", Toast.LENGTH_SHORT).show();
    } catch (RuntimeException ex) {
      // دانلودکننده نبود یا دسترسی نبود — دست‌کم در مرورگر باز می‌کنیم.
      openInBrowser(activity, url);
    }
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK lets this start from any Context; when no app can handle the link, a
   * toast is shown instead.
   */
  private static void openInBrowser(Context context, String url) {
    try {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException notFound) {
      Toast.makeText(context, "مرورگری برای باز کردن این پیوند پیدا نشد", Toast.LENGTH_LONG).show();
    }
  }
}
