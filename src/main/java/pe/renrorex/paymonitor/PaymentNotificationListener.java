/*
 * Watches status-bar notifications for Yape or Plin payment notices, reads the amount from their
 * text and hands it to ApiClient on a background thread. Each stage overwrites the last-event
 * status in MonitorPreferences, so that value shows how far the latest notice got.
 * processNotification runs for each newly posted notification, and also for the notifications
 * already active when the listener connects. Its checks run in this order: this app's own test
 * notification, provider detection, configuration completeness, the package allow-list, the amount
 * match, and then the send. The connect and disconnect callbacks keep the stored connection flag
 * current.
 */
package pe.renrorex.paymonitor;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PaymentNotificationListener extends NotificationListenerService {
    /**
     * Group 1 is the first amount that follows "S/", "S.", "S" or "PEN", with an optional one or
     * two decimals after a dot or comma. For example, "Recibiste S/ 12,50" captures "12,50". An
     * amount with commas between groups of three digits, such as "1,250.00", is captured whole.
     */
    private static final Pattern AMOUNT = Pattern.compile(
            "(?:S\\s*[/\\.]?\\s*|PEN\\s*)([0-9]{1,3}(?:,[0-9]{3})+(?:\\.[0-9]{1,2})?|[0-9]+(?:[.,][0-9]{1,2})?)",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * A single thread runs the sends one at a time in submission order and keeps network work off
     * the listener callbacks. Because it is static, every instance in the process shares it.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        MonitorPreferences.saveListenerConnected(this, true);
        MonitorPreferences.saveLastEvent(
                this,
                "Escucha de notificaciones activa. Esperando un pago de Yape o Plin."
        );
        // Notices posted before the listener connected are processed here too. Any exception while
        // reading them is swallowed, which leaves the connected flag and the waiting message in
        // place.
        try {
            for (StatusBarNotification notification : getActiveNotifications()) {
                processNotification(notification);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onListenerDisconnected() {
        // The status is recorded before the superclass callback runs.
        MonitorPreferences.saveListenerConnected(this, false);
        MonitorPreferences.saveLastEvent(
                this,
                "La escucha de notificaciones se desconectó. Revise el permiso del monitor."
        );
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        processNotification(sbn);
    }

    private void processNotification(StatusBarNotification sbn) {
        try {
            // The config is reloaded for every notification, so saved settings take effect without
            // restarting the service.
            MonitorPreferences.Config config = MonitorPreferences.load(this);
            String packageName = sbn.getPackageName() == null ? "" : sbn.getPackageName();

            // This app's own notification with the marker title only confirms delivery and is
            // never parsed as a payment.
            if (getPackageName().equals(packageName) && isTestNotification(sbn.getNotification())) {
                MonitorPreferences.saveLastEvent(
                        this,
                        "Prueba exitosa: Android entregó la notificación al monitor."
                );
                return;
            }

            String content = notificationContent(sbn.getNotification());
            // The provider can match on the package name or on the text, so a notice from any app
            // that mentions "plin" passes this step. Only the allow-list below rejects it.
            String provider = provider(packageName, content);
            if (provider.isEmpty()) return;

            MonitorPreferences.saveLastEvent(
                    this,
                    "Aviso de " + provider + " recibido. Analizando el pago…"
            );

            // The check for incomplete settings comes after provider detection, so the status
            // still shows that a payment notice arrived.
            if (!config.complete()) {
                MonitorPreferences.saveLastEvent(this, "Aviso recibido, pero falta vincular el monitor.");
                return;
            }

            // Only packages listed in the configuration may report payments.
            if (!allowed(config.packages, packageName)) {
                MonitorPreferences.saveLastEvent(
                        this,
                        provider + " detectado desde “" + packageName + "”, pero esa aplicación no está autorizada."
                );
                return;
            }

            MonitorPreferences.saveLastEvent(
                    this,
                    provider + ": aplicación autorizada. Leyendo el importe…"
            );

            // find() takes the first amount in the combined title, body and ticker text.
            Matcher matcher = AMOUNT.matcher(content);
            if (!matcher.find()) {
                MonitorPreferences.saveLastEvent(
                        this,
                        provider + ": se recibió un aviso, pero no se pudo identificar el importe."
                );
                return;
            }

            // Thousands commas are dropped and a decimal comma becomes a dot, so "1,250.00" is sent
            // as "1250.00" and "12,50" as "12.50".
            String amount = matcher.group(1).replaceAll(",(?=[0-9]{3})", "").replace(',', '.');
            // Locale.US keeps the digits ASCII. No time zone is set, so the post time is formatted
            // in the device's default zone.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new Date(sbn.getPostTime()));
            String summaryForPos = "Pago " + provider + " detectado por el monitor";

            MonitorPreferences.saveLastEvent(
                    this,
                    provider + " S/ " + amount + " detectado. Enviando al POS…"
            );

            // The lambda captures config, provider, packageName, amount, date and summaryForPos as
            // they are now. Any failure in the send is reported through safeMessage instead of
            // escaping the executor.
            SENDER.execute(() -> {
                try {
                    new ApiClient(config).notification(provider, packageName, amount, date, "", "", summaryForPos);
                    MonitorPreferences.saveLastEvent(
                            this,
                            provider + " S/ " + amount + " enviado al POS correctamente."
                    );
                } catch (Exception error) {
                    MonitorPreferences.saveLastEvent(
                            this,
                            provider + " detectado, pero no se pudo enviar al POS: " + safeMessage(error)
                    );
                }
            });
        } catch (Exception error) {
            // Any unexpected error, such as a missing extras bundle, becomes a status message
            // instead of propagating out of the listener callback.
            MonitorPreferences.saveLastEvent(
                    this,
                    "No se pudo procesar el aviso de pago: " + safeMessage(error)
            );
        }
    }

    private String notificationContent(Notification notification) {
        Bundle extras = notification.extras;
        // value() returns the first non-empty key, so the big title and big text are preferred
        // over the short forms.
        String title = value(extras, Notification.EXTRA_TITLE_BIG, Notification.EXTRA_TITLE);
        String body = value(extras, Notification.EXTRA_BIG_TEXT, Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT);
        String ticker = notification.tickerText == null ? "" : notification.tickerText.toString();
        // Runs of whitespace, including newlines, collapse to one space. Empty parts leave no
        // gaps, so an empty title and ticker with body "Recibiste  S/ 5" give "Recibiste S/ 5".
        return (title + " " + body + " " + ticker).replaceAll("\\s+", " ").trim();
    }

    private String value(Bundle extras, String... keys) {
        for (String key : keys) {
            // A key that is absent or holds empty text falls through to the next key. If no key
            // has text, the result is "".
            CharSequence value = extras.getCharSequence(key);
            if (value != null && value.length() > 0) return value.toString();
        }
        return "";
    }

    /**
     * Yape is tested first, so a notice that mentions both names is reported as YAPE.
     */
    private String provider(String packageName, String content) {
        String app = packageName.toLowerCase(Locale.ROOT);
        String text = content == null ? "" : content.toLowerCase(Locale.ROOT);
        if (app.contains("yape") || text.contains("yape")) return "YAPE";
        if (app.contains("plin") || text.contains("plin")) return "PLIN";
        return "";
    }

    private boolean isTestNotification(Notification notification) {
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        // contentEquals compares the characters exactly and case-sensitively, including when the
        // title is styled text.
        return title != null && "RENROREX_PAY_LISTENER_TEST".contentEquals(title);
    }

    private boolean allowed(String configured, String packageName) {
        // Entries are split on commas, trimmed and compared with the full package name, ignoring
        // case. For example, "a.b, C.D" allows "c.d" but not "c".
        for (String item : configured.split(",")) {
            if (packageName.equalsIgnoreCase(item.trim())) return true;
        }
        return false;
    }

    private String safeMessage(Exception error) {
        String message = error.getMessage();
        // A null or blank message becomes a fixed fallback text. Line breaks are flattened to
        // spaces so the status stays on one line.
        return message == null || message.trim().isEmpty() ? "error de conexión" : message.replaceAll("[\\r\\n]+", " ");
    }
}
