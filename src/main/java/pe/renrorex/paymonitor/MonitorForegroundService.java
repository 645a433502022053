/*
 * Runs as a foreground service that keeps a persistent status notification. Every 60 seconds, on a
 * single scheduled thread, it loads the saved config, pings the server with the notification
 * access state, and checks for a newer version. The status notification (id 2401) is replaced in
 * place with each heartbeat's outcome. A newer version gets a separate high-importance
 * notification (id 2402) that opens the download URL. The running flag ensures that repeated start
 * commands schedule the heartbeat only once per service instance.
 */
package pe.renrorex.paymonitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class MonitorForegroundService extends Service {
    static final String CHANNEL_ID = "renrorex_pay_monitor";
    static final String UPDATE_CHANNEL_ID = "renrorex_pay_updates_v1";
    /**
     * The update check interval is 30 minutes, which is 1,800,000 ms.
     */
    private static final long UPDATE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(30);
    private ScheduledExecutorService worker;
    /**
     * onStartCommand runs for every start request, and this flag stops the heartbeat from being
     * scheduled a second time.
     */
    private boolean running;
    /**
     * A value of 0 means no check has run yet, so the first heartbeat always checks.
     */
    private long lastUpdateCheckAt;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channels must exist before startForeground posts a notification on CHANNEL_ID.
        createChannels();
        // Going foreground in onCreate posts the status notification as soon as the service is
        // created.
        startForeground(2401, statusNotification("Pay Monitor activo",
                "Escuchando pagos de las aplicaciones autorizadas."));
        worker = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            // With an initial delay of 0, the first heartbeat runs immediately. With a fixed
            // delay, each run starts 60 s after the previous one ends, so slow requests of up to
            // about 30 s never overlap.
            worker.scheduleWithFixedDelay(this::heartbeat, 0, 60, TimeUnit.SECONDS);
        }
        return START_STICKY;
    }

    private void heartbeat() {
        try {
            // The config is reloaded on every beat, so values saved by the screen take effect
            // without restarting the service.
            MonitorPreferences.Config config = MonitorPreferences.load(this);
            if (!config.complete()) {
                updateStatus("Configuración pendiente", "Abra Pay Monitor para vincular este teléfono.");
                return;
            }
            ApiClient api = new ApiClient(config);
            // If the ping fails, control jumps to the catch. That skips the update check and shows
            // "Sin conexión" until a later beat succeeds.
            api.ping(isListenerEnabled());
            // checkForUpdate swallows its own errors, so a failed update lookup does not mark the
            // phone as offline.
            checkForUpdate(api);
            updateStatus(isListenerEnabled() ? "Pay Monitor activo" : "Permiso pendiente",
                    isListenerEnabled()
                            ? "Escuchando pagos de las aplicaciones autorizadas."
                            : "Conceda el acceso a notificaciones para detectar pagos.");
        } catch (Exception error) {
            updateStatus("Sin conexión", "Se reintentará automáticamente al recuperar internet.");
        }
    }

    // Checks at most once per interval and notifies each newer version only once.
    private void checkForUpdate(ApiClient api) {
        try {
            long now = System.currentTimeMillis();
            // The timestamp is set before the request, so a failed lookup also waits the full 30
            // minutes. For example, a check at time t is skipped on every beat until t + 30 min.
            if (lastUpdateCheckAt > 0 && now - lastUpdateCheckAt < UPDATE_INTERVAL_MILLIS) return;
            lastUpdateCheckAt = now;
            JSONObject update = api.actualizacion();
            String version = update.optString("version", "").trim();
            String url = update.optString("url_descarga", "").trim();
            if (version.isEmpty() || url.isEmpty()
                    || compareVersions(version, BuildConfig.VERSION_NAME) <= 0) return;
            // The version is recorded only after the notification is posted, and a matching record
            // suppresses repeats of the same version.
            if (version.equals(MonitorPreferences.lastNotifiedUpdate(this))) return;
            notifyUpdate(version, url);
            MonitorPreferences.saveNotifiedUpdate(this, version);
        } catch (Exception ignored) {
        }
    }

    private boolean isListenerEnabled() {
        String enabled = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        return enabled != null && enabled.contains(getPackageName());
    }

    private void createChannels() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel status = new NotificationChannel(CHANNEL_ID,
                "Lumora Pay Monitor", NotificationManager.IMPORTANCE_LOW);
        status.setDescription("Estado del monitor de pagos de Lumora.");
        manager.createNotificationChannel(status);
        NotificationChannel updates = new NotificationChannel(UPDATE_CHANNEL_ID,
                "Actualizaciones Lumora", NotificationManager.IMPORTANCE_HIGH);
        updates.setDescription("Nuevas versiones disponibles del monitor de pagos.");
        updates.enableVibration(true);
        manager.createNotificationChannel(updates);
    }

    private Notification statusNotification(String title, String content) {
        Intent open = new Intent(this, MainActivity.class);
        // These flags bring an existing screen to the front instead of stacking a new copy.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on. FLAG_UPDATE_CURRENT
        // refreshes a matching intent with request code 0.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_pay)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
    }

    private void updateStatus(String title, String text) {
        // Reusing id 2401, the same id as in startForeground, replaces the foreground notification
        // rather than adding another.
        getSystemService(NotificationManager.class).notify(2401, statusNotification(title, text));
    }

    private void notifyUpdate(String version, String url) {
        Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Request code 2 keeps this download intent apart from the status intent's request code 0.
        PendingIntent pending = PendingIntent.getActivity(this, 2, download,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, UPDATE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_pay)
                .setContentTitle("Actualización disponible")
                .setContentText("Pay Monitor " + version + " está listo para descargar.")
                .setContentIntent(pending)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_STATUS)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .build();
        getSystemService(NotificationManager.class).notify(2402, notification);
    }

    /**
     * Uses the same numeric, part-by-part rules as the screen. For example, "2" against "1.9.9"
     * compares 2 > 1 and returns positive.
     */
    private int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int index = 0; index < Math.max(firstParts.length, secondParts.length); index++) {
            int firstPart = index < firstParts.length ? versionPart(firstParts[index]) : 0;
            int secondPart = index < secondParts.length ? versionPart(secondParts[index]) : 0;
            if (firstPart != secondPart) return Integer.compare(firstPart, secondPart);
        }
        return 0;
    }

    private int versionPart(String value) {
        try {
            // Digits are kept and everything else is dropped, so "3b" becomes 3. An empty or
            // overflowing result returns 0.
            return Integer.parseInt(value.replaceAll("[^0-9]", ""));
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        running = false;
        // shutdownNow interrupts a heartbeat that is still running, and the null check covers a
        // destroy that happens before the worker exists.
        if (worker != null) worker.shutdownNow();
        super.onDestroy();
    }
}
