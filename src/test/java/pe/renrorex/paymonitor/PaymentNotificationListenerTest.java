/*
 * Feeds hand-built notices straight into the payment listener and checks the last-event text it
 * stores in MonitorPreferences and the payment lines the POS server prints. Refusals are recorded
 * before onNotificationPosted returns, so post can read them at once, while sending to the server
 * ends later and needs awaitSent. Pos.link authorizes a single package, so notices from other
 * packages exercise the refusal paths.
 */
package pe.renrorex.paymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentNotificationListenerTest {
    /**
     * The only package that Pos.link authorizes.
     */
    private static final String YAPE = "com.bcp.innovacxion.yapeapp";
    /**
     * A fixed post time, so the expected payment date can be formatted from the same instant.
     */
    private static final long POSTED = 1_780_000_000_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own listener.
     */
    private final PaymentNotificationListener listener = Robolectric.buildService(PaymentNotificationListener.class).create().get();

    @BeforeClass public static void startPos() throws Exception { Pos.start(); }

    @AfterClass public static void stopPos() { Pos.stop(); }

    /** A notice as the system hands it to listeners. */
    private StatusBarNotification notice(String packageName, String title, String text) {
        app.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("pagos", "Pagos", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(app, "pagos")
                .setSmallIcon(R.drawable.ic_notification_pay).setContentTitle(title).setContentText(text).build();
        // Package, id, uid and post time are filled in as the system would fill them, and the post
        // time becomes the payment date the server prints.
        return new StatusBarNotification(packageName, packageName, 1, null, 10123, 0, notification,
                Process.myUserHandle(), null, POSTED);
    }

    private String post(StatusBarNotification notice) {
        listener.onNotificationPosted(notice);
        // Returns whatever last event the listener has stored by the time the call returns.
        return MonitorPreferences.lastEvent(app);
    }

    private static void awaitSent() throws InterruptedException {
        // Both outcomes of sending end the wait: a failure mentions "enviar" and a success
        // "enviado".
        Pos.await(() -> MonitorPreferences.lastEvent(RuntimeEnvironment.getApplication()).contains("enviar")
                || MonitorPreferences.lastEvent(RuntimeEnvironment.getApplication()).contains("enviado"));
    }

    @Test
    public void paymentReachesThePosAndTheLastEventSaysSent() throws Exception {
        Pos.link(app, Pos.url(), "secreto");
        Pos.printed.reset();
        // A comma followed by two digits is read as the decimal point, so 12,50 is sent as 12.50.
        post(notice(YAPE, "Yape", "Recibiste S/ 12,50 de Ana P."));
        awaitSent();
        assertEquals("YAPE S/ 12.50 enviado al POS correctamente.", MonitorPreferences.lastEvent(app));
        // The date is expected as yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(POSTED));
        assertTrue(Pos.printed.toString().contains("Pago: YAPE desde " + YAPE + ", importe 12.50, fecha " + date));

        // A comma that groups thousands is dropped, not read as the decimal point.
        post(notice(YAPE, "Yape", "Recibiste S/ 1,250.00 de Ana P."));
        awaitSent();
        assertEquals("YAPE S/ 1250.00 enviado al POS correctamente.", MonitorPreferences.lastEvent(app));
    }

    @Test
    public void connectProcessesTheNoticesOnScreenAndDisconnectIsRecorded() throws Exception {
        Pos.link(app, Pos.url(), "secreto");
        // A notice already on screen before the listener connects.
        shadowOf(listener).addActiveNotification(notice(YAPE, "Yape", "Recibiste S/ 3"));
        // Connecting marks the listener as connected and processes the notices already shown,
        // which sends this one.
        listener.onListenerConnected();
        assertTrue(MonitorPreferences.listenerConnected(app));
        awaitSent();
        // An amount without decimals is reported as written, S/ 3.
        assertEquals("YAPE S/ 3 enviado al POS correctamente.", MonitorPreferences.lastEvent(app));

        listener.onListenerDisconnected();
        assertEquals(false, MonitorPreferences.listenerConnected(app));
        assertEquals("La escucha de notificaciones se desconectó. Revise el permiso del monitor.", MonitorPreferences.lastEvent(app));
    }

    @Test
    public void eachRefusalLeavesItsOwnLastEvent() throws Exception {
        // With nothing saved, the notice is refused before any other check.
        assertEquals("Aviso recibido, pero falta vincular el monitor.", post(notice(YAPE, "Yape", "Recibiste S/ 5")));

        Pos.link(app, Pos.url(), "secreto");
        // A notice from a package outside the authorized list is refused, and the message names
        // the provider and the package.
        assertEquals("PLIN detectado desde “com.bbva.plin”, pero esa aplicación no está autorizada.",
                post(notice("com.bbva.plin", "Plin", "Te enviaron S/ 5")));
        // A notice from the authorized package that carries no amount is reported as unreadable.
        assertEquals("YAPE: se recibió un aviso, pero no se pudo identificar el importe.",
                post(notice(YAPE, "Yape", "Tienes un nuevo mensaje")));
        assertEquals("YAPE: se recibió un aviso, pero no se pudo identificar el importe.",
                post(notice("com.whatsapp", "Chat", "Hola S/ 5")));

        Pos.link(app, Pos.url(), "otro");
        // The server refuses the token "otro", and its message is appended to the last event.
        post(notice(YAPE, "Yape", "Recibiste S/ 7.5"));
        awaitSent();
        assertEquals("YAPE detectado, pero no se pudo enviar al POS: Código o token incorrecto.", MonitorPreferences.lastEvent(app));
    }
}
