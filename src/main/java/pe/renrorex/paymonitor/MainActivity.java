/*
 * Provides the screen for entering the server, code, token and package list, and for binding the
 * phone, starting or stopping the monitor service, testing the notification listener and checking
 * for updates. Each action reads fresh values from the fields through config(). Values are saved
 * to preferences only after the server accepts a bind or a ping. Network calls run one at a time
 * on a single background thread and post their results back with runOnUiThread. While the screen
 * is resumed it watches the last_event preference, so the status text follows whatever the
 * listener records.
 */
package pe.renrorex.paymonitor;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private static final int REQUEST_NOTIFICATIONS = 401;
    /**
     * Using one thread means bind, ping and update checks run in click order and never overlap.
     * The executor is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Spinner protocol;
    private EditText serverHost;
    private EditText code;
    private EditText token;
    private EditText packages;
    private TextView status;
    private TextView lastEvent;
    /**
     * Tracks whether the token field shows plain text. It starts false, which matches the hidden
     * state.
     */
    private boolean tokenVisible;

    // Refreshes the status view whenever the listener records a new event.
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (preferences, key) -> {
        // Only the last_event key matters here; changes to any other preference are ignored.
        if ("last_event".equals(key)) {
            // runOnUiThread runs the refresh at once if already on the UI thread, and queues it
            // otherwise.
            runOnUiThread(this::refreshListenerStatus);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        setContentView(R.layout.activity_main);
        protocol = findViewById(R.id.spinnerProtocol);
        serverHost = findViewById(R.id.inputServerHost);
        code = findViewById(R.id.inputCode);
        token = findViewById(R.id.inputToken);
        packages = findViewById(R.id.inputPackages);
        status = findViewById(R.id.textStatus);
        lastEvent = findViewById(R.id.textLastEvent);
        // The spinner needs its adapter before load(), because load() selects a protocol by index.
        configureProtocols();
        ((TextView) findViewById(R.id.textVersion)).setText("Versión " + BuildConfig.VERSION_NAME + " · Monitor local");
        load();
        findViewById(R.id.buttonNotificationAccess).setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        findViewById(R.id.buttonToggleToken).setOnClickListener(v -> toggleToken());
        findViewById(R.id.buttonBind).setOnClickListener(v -> bind());
        findViewById(R.id.buttonStart).setOnClickListener(v -> startMonitor());
        findViewById(R.id.buttonStop).setOnClickListener(v -> {
            stopService(new Intent(this, MonitorForegroundService.class));
            status("Monitor detenido. Puede activarlo nuevamente cuando lo necesite.");
        });
        findViewById(R.id.buttonCheckUpdate).setOnClickListener(v -> checkUpdate(true));
        findViewById(R.id.buttonTestListener).setOnClickListener(v -> testListener());
        // This asks for the notification permission once on launch; on Android versions where it
        // is already granted or not needed, nothing happens.
        requestNotificationPermission();
        // A silent check: with showCurrent false, neither an up-to-date result nor a failure shows
        // a toast.
        checkUpdate(false);
    }

    private void configureProtocols() {
        // The order matters. Index 0 is https and index 1 is http, and load() relies on these
        // indexes.
        String[] values = new String[] {"https://", "http://"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocol.setAdapter(adapter);
    }

    private void load() {
        MonitorPreferences.Config config = MonitorPreferences.load(this);
        String value = config.url.trim();
        if (value.toLowerCase(Locale.ROOT).startsWith("http://")) {
            protocol.setSelection(1);
            value = value.substring(7);
        } else if (value.toLowerCase(Locale.ROOT).startsWith("https://")) {
            protocol.setSelection(0);
            value = value.substring(8);
        }
        serverHost.setText(value);
        code.setText(config.code);
        token.setText(config.token);
        packages.setText(config.packages);
        refreshListenerStatus();
        // This message appears only for a complete config. refreshListenerStatus may already have
        // set a status, and this overwrites it.
        if (config.complete()) status("Configuración guardada. El monitor se reactivará al reiniciar el teléfono.");
    }

    private MonitorPreferences.Config config() {
        String host = serverHost.getText().toString().trim()
                .replaceFirst("(?i)^https?://", "")
                .replaceAll("/+$", "");
        return new MonitorPreferences.Config(
                protocol.getSelectedItem() + host,
                code.getText().toString(),
                token.getText().toString(),
                packages.getText().toString()
        );
    }

    private void bind() {
        MonitorPreferences.Config value = config();
        // This check runs on the UI thread, so incomplete input gets feedback right away without
        // queuing any work.
        if (!value.complete()) { status("Complete servidor, código y token."); return; }
        status("Vinculando monitor…");
        worker.execute(() -> {
            try {
                // The data object must be present; if it is missing, the call throws and is
                // reported as a failed bind.
                JSONObject profile = new ApiClient(value).bind().getJSONObject("data");
                // Saving happens only after the server accepts the bind, so values it rejects are
                // never stored.
                MonitorPreferences.save(this, value);
                runOnUiThread(() -> status("Vinculado: " + profile.optString("nombre", "Pay Monitor") + ". Los datos quedaron guardados."));
            } catch (Exception error) {
                runOnUiThread(() -> status("No se pudo vincular: " + message(error)));
            }
        });
    }

    private void startMonitor() {
        MonitorPreferences.Config value = config();
        if (!value.complete()) { status("Primero vincule este teléfono."); return; }
        status("Verificando conexión…");
        worker.execute(() -> {
            try {
                // The ping reply is ignored. Only an exception matters, and it sends control to
                // the "Sin conexión" message.
                new ApiClient(value).ping(hasNotificationAccess());
                // Saving before the service starts means its first heartbeat, which reloads
                // preferences, sees these values.
                MonitorPreferences.save(this, value);
                runOnUiThread(() -> {
                    // The rebind request and the service start run on the UI thread after the save
                    // has finished.
                    requestListenerRebind();
                    ContextCompat.startForegroundService(this, new Intent(this, MonitorForegroundService.class));
                    status("Monitor iniciado. Verificando el acceso a notificaciones…");
                    checkUpdate(false);
                });
            } catch (Exception error) {
                runOnUiThread(() -> status("Sin conexión: " + message(error)));
            }
        });
    }

    private void toggleToken() {
        tokenVisible = !tokenVisible;
        // The cursor position is taken before swapping the transformation and restored afterwards.
        // Math.max turns -1, meaning no selection, into 0.
        int cursor = token.getSelectionStart();
        token.setTransformationMethod(tokenVisible ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        token.setSelection(Math.max(0, cursor));
        findViewById(R.id.buttonToggleToken).setContentDescription(tokenVisible ? "Ocultar token" : "Mostrar token");
        ((TextView) findViewById(R.id.buttonToggleToken)).setText(tokenVisible ? "◉" : "○");
    }

    private void checkUpdate(boolean showCurrent) {
        MonitorPreferences.Config value = config();
        // An incomplete config skips the check silently, even when the user pressed the button.
        if (!value.complete()) return;
        worker.execute(() -> {
            try {
                JSONObject update = new ApiClient(value).actualizacion();
                String version = update.optString("version", "").trim();
                String url = update.optString("url_descarga", "").trim();
                // Only a strictly newer version with a download URL counts. For example, "1.0.12"
                // against "1.0.11" compares 12 > 11 and is available, while an equal version, an
                // older one or an empty field is not.
                boolean available = !version.isEmpty() && !url.isEmpty()
                        && compareVersions(version, BuildConfig.VERSION_NAME) > 0;
                runOnUiThread(() -> {
                    if (available) showUpdate(version, url);
                    else if (showCurrent) Toast.makeText(this,
                            "Ya tiene la versión más reciente (" + BuildConfig.VERSION_NAME + ").",
                            Toast.LENGTH_SHORT).show();
                });
            } catch (Exception error) {
                // Failures are reported only when the user asked for the check.
                if (showCurrent) runOnUiThread(() -> Toast.makeText(this,
                        "No se pudo consultar la actualización.", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void showUpdate(String version, String url) {
        new AlertDialog.Builder(this)
                .setTitle("Actualización disponible")
                .setMessage("Hay una nueva versión de Pay Monitor (" + version + ").")
                .setNegativeButton("Más tarde", null)
                .setPositiveButton("Descargar", (dialog, which) -> {
                    try {
                        // An ACTION_VIEW intent with no app to handle it, or a malformed URL,
                        // lands in the catch and shows a toast instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignored) {
                        Toast.makeText(this, "No se pudo abrir el enlace de descarga.", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    private boolean hasNotificationAccess() {
        // The listener-connected flag is trusted first. Otherwise the secure setting is searched
        // for this package name as a plain substring.
        if (MonitorPreferences.listenerConnected(this)) return true;
        String enabled = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        return enabled != null && enabled.contains(getPackageName());
    }

    private void requestListenerRebind() {
        // A rebind is requested only when access appears granted.
        if (!hasNotificationAccess()) return;
        try {
            NotificationListenerService.requestRebind(new ComponentName(this, PaymentNotificationListener.class));
        } catch (Exception ignored) {
        }
    }

    private void testListener() {
        if (!hasNotificationAccess()) {
            status("Primero conceda el acceso a notificaciones y vuelva a iniciar el monitor.");
            return;
        }
        requestListenerRebind();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created on every test. Creating a channel with an existing id does not
        // add a duplicate.
        NotificationChannel channel = new NotificationChannel("renrorex_pay_listener_test",
                "Pruebas del monitor", NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this, channel.getId())
                .setSmallIcon(R.drawable.ic_notification_pay)
                .setContentTitle("RENROREX_PAY_LISTENER_TEST")
                .setContentText("Prueba de escucha del monitor")
                .setAutoCancel(true)
                .build();
        // The last event is set before posting, so the screen shows the test as pending until the
        // listener records something else.
        MonitorPreferences.saveLastEvent(this, "Enviando prueba de escucha…");
        // Id 2403 differs from the service's 2401 and 2402, so the test never replaces those
        // notifications.
        manager.notify(2403, notification);
    }

    private void requestNotificationPermission() {
        // The runtime POST_NOTIFICATIONS permission exists only from API 33 on, so the request is
        // made only on those versions.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
    }

    /**
     * Compares dotted versions numerically, part by part, and treats missing parts as 0. For
     * example, "1.0.11" against "1.0.9" gives 11 > 9 and a positive result, and "1.0" equals
     * "1.0.0". The sign of the result follows Integer.compare.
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
            // Non-digits are removed before parsing, so "12rc3" becomes 123 and "11-beta" becomes
            // 11. An empty or overflowing result falls to the catch and returns 0.
            return Integer.parseInt(value.replaceAll("[^0-9]", ""));
        } catch (Exception ignored) {
            return 0;
        }
    }

    private void status(String text) { status.setText(text); }

    private void refreshListenerStatus() {
        lastEvent.setText(MonitorPreferences.lastEvent(this));
        // The status text is overwritten only while the listener reports being connected;
        // otherwise the previous text stays.
        if (MonitorPreferences.listenerConnected(this)) status("Pay Monitor activo. Continuará ejecutándose en segundo plano.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means the view updates only while the
        // screen is visible.
        MonitorPreferences.preferences(this).registerOnSharedPreferenceChangeListener(preferenceListener);
        // A rebind is requested on every return to the screen, for example after the user grants
        // access in system settings.
        requestListenerRebind();
        if (lastEvent != null) refreshListenerStatus();
    }

    @Override
    protected void onPause() {
        MonitorPreferences.preferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onPause();
    }

    private String message(Exception error) {
        return error.getMessage() == null ? "Ocurrió un error inesperado." : error.getMessage();
    }

    @Override
    protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
