package ir.zendetec.app;

import java.net.URI;
import java.util.Locale;

/**
 * Validates and normalizes an agency URL into a bare origin
 * ("https://agency.example"). Only http(s) with a host is accepted.
 */
public final class Origins {
    private Origins() {}

    /**
     * @return a clean origin string, or null if the input isn't a valid agency URL.
     */
    public static String normalize(String input) {
        if (input == null) return null;
        String s = input.trim().replace('\u200c', ' ').trim(); // turn ZWNJ into a space, then trim
        if (s.isEmpty()) return null;
        if (!s.contains("://")) s = "https://" + s; // allow bare domains

        try {
            URI uri = new URI(s);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost();
            if (!scheme.equals("https") && !scheme.equals("http")) return null;
            if (host == null || host.isEmpty()) return null;
            // Host must look like a domain (or be localhost).
            if (!host.contains(".") && !host.equals("localhost")) return null;
            host = host.toLowerCase(Locale.ROOT);

            int port = uri.getPort();
            boolean defaultPort = port == -1
                || (scheme.equals("https") && port == 443)
                || (scheme.equals("http") && port == 80);
            return scheme + "://" + host + (defaultPort ? "" : ":" + port);
        } catch (Exception e) {
            return null;
        }
    }

    /** True when a URL belongs to the same origin as the agency. */
    public static boolean sameOrigin(String origin, String url) {
        if (origin == null || url == null) return false;
        String n = normalize(url);
        // The "://" check rejects bare domains here even though normalize would accept them, so a
        // relative or scheme-less url never counts as same-origin.
        return n != null && url.contains("://") && n.equals(origin);
    }

    /** Host portion of an origin, for display. */
    public static String host(String origin) {
        try {
            URI u = new URI(origin);
            // Origins from normalize carry a port only when it isn't the scheme default, so the
            // display shows a port only in that case.
            return u.getPort() == -1 ? u.getHost() : u.getHost() + ":" + u.getPort();
        } catch (Exception e) {
            return null;
        }
    }
}
