/*
 * Checks the monitor's foreground service through its status notification. Each heartbeat call
 * creates the service, starts it once, waits for the status notification to be replaced, reads its
 * title and then destroys the service, so every check begins with a fresh service but the same
 * saved config and settings. Tests change what a heartbeat sees by saving config with Pos.link,
 * granting listener access and setting pos.version, and they read the server's console output
 * through Pos.printed.
 */
package pe.renrorex.paymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MonitorForegroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single shadow reads notifications across all heartbeat calls of a test, including ids the
     * service posts later.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @BeforeClass public static void startPos() throws Exception { Pos.start(); }

    @AfterClass public static void stopPos() { Pos.stop(); System.clearProperty("pos.version"); }

    /** Starts the service as the system does and returns the title of its status after the first heartbeat. */
    private String heartbeat() throws Exception {
        ServiceController<MonitorForegroundService> service = Robolectric.buildService(MonitorForegroundService.class).create();
        // The notification present right after create is the foreground one; the wait below
        // compares against this object, so any replacement posted under the same id ends the wait.
        Notification foreground = notifications.getNotification(2401);
        assertEquals(2401, shadowOf(service.get()).getLastForegroundNotificationId());
        service.startCommand(0, 1);
        Pos.await(() -> notifications.getNotification(2401) != foreground);
        String title = shadowOf(notifications.getNotification(2401)).getContentTitle().toString();
        // Destroying the service lets the next heartbeat in the same test create it anew.
        service.destroy();
        return title;
    }

    @Test
    public void heartbeatReachesTheServerAndTheStatusSaysActive() throws Exception {
        Pos.grantListenerAccess(app);
        Pos.link(app, Pos.url(), "secreto");
        Pos.printed.reset();
        assertEquals("Pay Monitor activo", heartbeat());
        assertTrue(Pos.printed.toString().contains("Ping: versión 1.0.11, permiso de notificaciones 1"));
    }

    @Test
    public void statusNotificationTellsWhatIsMissing() throws Exception {
        // The titles follow the checks in order: no config, then no listener access, then a failed
        // ping.
        assertEquals("Configuración pendiente", heartbeat());
        Pos.link(app, Pos.url(), "secreto");
        assertEquals("Permiso pendiente", heartbeat());
        Pos.grantListenerAccess(app);
        Pos.link(app, Pos.UNREACHABLE, "secreto");
        assertEquals("Sin conexión", heartbeat());
        // A token the server rejects gives the same title as an unreachable server.
        Pos.link(app, Pos.url(), "otro");
        assertEquals("Sin conexión", heartbeat());
    }

    @Test
    public void newerVersionIsAnnouncedOnce() throws Exception {
        System.setProperty("pos.version", "1.0.12");
        Pos.grantListenerAccess(app);
        Pos.link(app, Pos.url(), "secreto");
        heartbeat();
        Notification update = notifications.getNotification(2402);
        assertEquals("Pay Monitor 1.0.12 está listo para descargar.", update.extras.getString(Notification.EXTRA_TEXT));
        Intent download = shadowOf(update.contentIntent).getSavedIntent();
        assertEquals("http://localhost/paymonitor.apk", download.getDataString());

        // Cancels the notice as a user would; the next heartbeat then shows that the same version
        // is not announced a second time.
        app.getSystemService(NotificationManager.class).cancel(2402);
        heartbeat();
        assertNull(notifications.getNotification(2402));
    }
}
