/*
 * Keeps a per-device catalogue of recordings fetched through the system DownloadManager into the
 * app's external files directory under recordings. All entries are stored as one JSON object
 * string in a private preferences file, keyed by a sanitised key. Every public method reads the
 * whole object with all, changes it and writes it back with save. The methods are synchronized on
 * the class so these read-modify-write cycles cannot interleave. Status and progress are not
 * stored when a download starts; they are computed at listing time by querying DownloadManager
 * with the stored downloadId, falling back to the file on disk.
 */
package ir.zendetec.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persisted download metadata backed by Android DownloadManager files. */
public final class Downloads {
  private static final String PREFS = "zendetec_downloads";
  private static final String DIR = "recordings";

  private Downloads() {}

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Returns an empty object when the stored string is not valid JSON, so the next save replaces
   * the unreadable catalogue instead of throwing.
   */
  private static JSONObject all(Context context) {
    try {
      return new JSONObject(prefs(context).getString("items", "{}"));
    } catch (JSONException ignored) {
      return new JSONObject();
    }
  }

  private static void save(Context context, JSONObject items) {
    prefs(context).edit().putString("items", items.toString()).apply();
  }

  /**
   * Removes every character except ASCII letters, digits, underscore and hyphen, because the
   * result becomes both the JSON key and the file name. For example, "a b/../c.1" becomes "abc1".
   * Null yields the empty string, which start rejects with "error".
   */
  private static String safeKey(String key) {
    return key == null ? "" : key.replaceAll("[^a-zA-Z0-9_-]", "");
  }

  /**
   * Returns "error", "exists" or "started". An existing entry blocks a new download unless its
   * computed status is failed, so a failed download can be retried under the same key and its
   * entry is overwritten.
   */
  public static synchronized String start(Context context, String url, String key, String title, String subtitle, String kind) {
    final String cleanKey = safeKey(key);
    if (cleanKey.isEmpty() || url == null) return "error";
    final JSONObject items = all(context);
    final JSONObject old = items.optJSONObject(cleanKey);
    if (old != null && !"failed".equals(status(context, old))) return "exists";
    final String ext = "audio".equals(kind) ? ".m4a" : ".mp4";
    final File dir = context.getExternalFilesDir(DIR);
    if (dir == null) return "error";
    // Any leftover file with this name is deleted. The new download's destination is the same
    // directory and name, and the stored path must point at it.
    final File target = new File(dir, cleanKey + ext);
    if (target.exists()) target.delete();

    final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    final DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
        .setTitle(title)
        .setDescription(subtitle)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)
        .setDestinationInExternalFilesDir(context, DIR, cleanKey + ext);
    // The entry is written only after enqueue returns an id. Status, progress and delete use that
    // id to find this download again.
    final long id = dm.enqueue(req);
    try {
      items.put(cleanKey, new JSONObject()
          .put("key", cleanKey)
          .put("title", title)
          .put("subtitle", subtitle)
          .put("kind", kind)
          .put("path", target.getAbsolutePath())
          .put("downloadId", id)
          .put("org", OrgStore.origin(context))
          .put("addedAt", System.currentTimeMillis()));
    } catch (JSONException ignored) { return "error"; }
    save(context, items);
    return "started";
  }

  /**
   * Maps the DownloadManager row to done, failed or running, and every other state, such as
   * pending or paused, counts as running. When there is no row or the query throws, the file
   * decides: a non-empty file is done and anything else is failed.
   */
  private static String status(Context context, JSONObject item) {
    final File file = new File(item.optString("path"));
    final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(item.optLong("downloadId")))) {
      if (cursor != null && cursor.moveToFirst()) {
        final int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        if (state == DownloadManager.STATUS_SUCCESSFUL) return "done";
        if (state == DownloadManager.STATUS_FAILED) return "failed";
        return "running";
      }
    } catch (Exception ignored) {}
    return file.exists() && file.length() > 0 ? "done" : "failed";
  }

  private static int progress(Context context, JSONObject item) {
    final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(item.optLong("downloadId")))) {
      if (cursor != null && cursor.moveToFirst()) {
        final long done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        final long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        // Whole percent, rounded down: 512 of 2048 bytes gives 25. A total of zero or less gives
        // 0.
        return total > 0 ? (int) (done * 100 / total) : 0;
      }
    } catch (Exception ignored) {}
    return 0;
  }

  /**
   * Computed status, progress and size are put onto the freshly parsed entries but never saved, so
   * the stored data keeps only what start wrote.
   */
  public static synchronized JSONArray list(Context context) {
    final JSONObject items = all(context);
    final JSONArray out = new JSONArray();
    final List<JSONObject> rows = new ArrayList<>();
    for (Iterator<String> it = items.keys(); it.hasNext();) {
      final JSONObject item = items.optJSONObject(it.next());
      if (item == null) continue;
      try {
        final String state = status(context, item);
        final File file = new File(item.optString("path"));
        item.put("status", state);
        // A done entry skips the second query and reports 100; any other status asks
        // DownloadManager again for bytes.
        item.put("progress", "done".equals(state) ? 100 : progress(context, item));
        item.put("size", file.exists() ? file.length() : 0);
        rows.add(item);
      } catch (JSONException ignored) {}
    }
    // Sorted newest first by addedAt; an entry without addedAt counts as 0 and sorts last.
    rows.sort((a, b) -> Long.compare(b.optLong("addedAt"), a.optLong("addedAt")));
    for (JSONObject r : rows) out.put(r);
    return out;
  }

  /**
   * Unknown keys are ignored. Removing the DownloadManager job and deleting the file are best
   * effort, and the entry is dropped from the catalogue in either case.
   */
  public static synchronized void delete(Context context, String key) {
    final String cleanKey = safeKey(key);
    final JSONObject items = all(context);
    final JSONObject item = items.optJSONObject(cleanKey);
    if (item == null) return;
    final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    try { dm.remove(item.optLong("downloadId")); } catch (Exception ignored) {}
    new File(item.optString("path")).delete();
    items.remove(cleanKey);
    save(context, items);
  }
}
