/*
 * Joins a base URL and a path with one slash between them, for the node API client; the class only
 * holds this static helper.
 */
package app.net;

/**
 * URL helpers for the node API client.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * Joins a base URL and a path with exactly one slash between them, e.g.
     * ("https://host/", "/api") gives "https://host/api".
     */
    public static String join(String base, String path) {
        String left = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        // A path without a leading slash gets one added, so ("h", "api") gives "h/api".
        return path.startsWith("/") ? left + path : left + "/" + path;
    }
}
