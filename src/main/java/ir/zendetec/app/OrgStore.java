package ir.zendetec.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Remembers which agency this device belongs to. */
public final class OrgStore {
    private static final String PREFS = "zendetec_org";

    private OrgStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The chosen origin, or null if none has been saved yet. */
    public static String origin(Context c) {
        return prefs(c).getString("origin", null);
    }

    public static String name(Context c) {
        return prefs(c).getString("name", "");
    }

    public static void save(Context c, String origin, String name) {
        prefs(c).edit().putString("origin", origin).putString("name", name == null ? "" : name).apply();
    }

    /**
     * Clears origin, name and any pending "next" together, since all three live in this one
     * preferences file.
     */
    public static void clear(Context c) {
        prefs(c).edit().clear().apply();
    }

    /**
     * A URL to open once the agency shell loads; read and removed by {@link #takeNext}.
     */
    public static void setNext(Context c, String url) {
        prefs(c).edit().putString("next", url).apply();
    }

    /**
     * Reads and then removes "next", so each saved URL is handed out only once. A second call
     * returns null.
     */
    public static String takeNext(Context c) {
        String v = prefs(c).getString("next", null);
        prefs(c).edit().remove("next").apply();
        return v;
    }
}
