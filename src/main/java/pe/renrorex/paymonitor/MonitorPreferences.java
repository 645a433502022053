/*
 * Keeps the monitor's link settings and status in one private SharedPreferences file that both the
 * settings screen and the notification listener read. load and save convert between the stored
 * strings and a Config. save normalizes the values, so a later load returns trimmed fields and a
 * URL with no trailing slashes. The last notified update, the last event message and the listener
 * connection flag each have a getter and setter pair. Writes use apply(), so the disk write
 * happens in the background but later reads in the same process see the new value at once.
 */
package pe.renrorex.paymonitor;

import android.content.Context;
import android.content.SharedPreferences;

final class MonitorPreferences {
    private static final String NAME = "renrorex_pay_monitor";
    private static final String LAST_UPDATE_VERSION = "last_update_version";
    private static final String LAST_EVENT = "last_event";
    private static final String LISTENER_CONNECTED = "listener_connected";

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    static Config load(Context context) {
        SharedPreferences p = preferences(context);
        // Missing keys load as empty strings, except packages, which defaults to a single package
        // name. So complete() stays false until url, code and token are saved.
        return new Config(
                p.getString("url", ""), p.getString("code", ""),
                p.getString("token", ""), p.getString("packages", "com.bcp.innovacxion.yapeapp")
        );
    }

    /**
     * Trailing slashes are stripped from url, so "host/api//" is stored as "host/api". The url is
     * not trimmed, while the other three fields are.
     */
    static void save(Context context, Config c) {
        preferences(context).edit()
                .putString("url", c.url.replaceAll("/+$", ""))
                .putString("code", c.code.trim())
                .putString("token", c.token.trim())
                .putString("packages", c.packages.trim())
                .apply();
    }

    static String lastNotifiedUpdate(Context context) {
        return preferences(context).getString(LAST_UPDATE_VERSION, "");
    }

    /**
     * A null version is stored as an empty string.
     */
    static void saveNotifiedUpdate(Context context, String version) {
        preferences(context).edit().putString(LAST_UPDATE_VERSION, version == null ? "" : version.trim()).apply();
    }

    static String lastEvent(Context context) {
        return preferences(context).getString(LAST_EVENT, "Aún no se han detectado avisos de pago.");
    }

    /**
     * A null message is stored as an empty string rather than falling back to the default message.
     */
    static void saveLastEvent(Context context, String message) {
        preferences(context).edit().putString(LAST_EVENT, message == null ? "" : message.trim()).apply();
    }

    static boolean listenerConnected(Context context) {
        return preferences(context).getBoolean(LISTENER_CONNECTED, false);
    }

    static void saveListenerConnected(Context context, boolean connected) {
        preferences(context).edit().putBoolean(LISTENER_CONNECTED, connected).apply();
    }

    static final class Config {
        final String url;
        final String code;
        final String token;
        final String packages;
        /**
         * Nulls become empty strings, so complete() and callers never dereference a null field.
         */
        Config(String url, String code, String token, String packages) {
            this.url = url == null ? "" : url;
            this.code = code == null ? "" : code;
            this.token = token == null ? "" : token;
            this.packages = packages == null ? "" : packages;
        }
        /**
         * packages is not part of completeness, so an empty package list still counts as linked.
         */
        boolean complete() { return !url.isEmpty() && !code.isEmpty() && !token.isEmpty(); }
    }
}
