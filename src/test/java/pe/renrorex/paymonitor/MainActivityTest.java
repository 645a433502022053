/*
 * Drives the main screen through Robolectric against the POS server that Pos starts once for the
 * class, checking what the screen shows, what it saves to MonitorPreferences and which services,
 * activities, dialogs, toasts and notifications it sets off. Network actions finish later, so each
 * test clicks and then calls Pos.await until the expected status text, toast or dialog appears
 * before it asserts. Saved configuration comes from Pos.link, which stores code TIENDA01, the
 * given URL and token, and a single authorized package. The server accepts only the token secreto
 * by default, so "otro" is the rejected case, and the server's advertised version is set through
 * the pos.version system property.
 */
package pe.renrorex.paymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One server serves every test of the class, so Pos.url() names the same port throughout.
     */
    @BeforeClass public static void startPos() throws Exception { Pos.start(); }

    /**
     * Restores the console before stopping the server, and clears pos.version so a value set by a
     * test does not carry into later classes in the same JVM.
     */
    @AfterClass public static void stopPos() { Pos.stop(); System.clearProperty("pos.version"); }

    /**
     * setup() takes the activity through creation and resume, so whatever the screen does on
     * opening, such as the silent update check or the permission request, has already begun.
     */
    private MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Labels and edit fields are both read this way and compared as plain Strings.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills only the three bind fields; the host is written without its scheme, and the protocol
     * spinner is set separately.
     */
    private static void type(MainActivity activity, String host, String code, String token) {
        ((EditText) activity.findViewById(R.id.inputServerHost)).setText(host);
        ((EditText) activity.findViewById(R.id.inputCode)).setText(code);
        ((EditText) activity.findViewById(R.id.inputToken)).setText(token);
    }

    /**
     * performClick runs the listener at once; work it hands off still needs Pos.await before its
     * result shows.
     */
    private static void click(MainActivity activity, int id) { activity.findViewById(id).performClick(); }

    @Test
    public void opensWithTheSavedConfig() {
        Pos.link(app, Pos.url(), "secreto");
        MainActivity activity = open();
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinnerProtocol)).getSelectedItemPosition());
        assertEquals(Pos.url().substring(7), text(activity, R.id.inputServerHost));
        assertEquals("TIENDA01", text(activity, R.id.inputCode));
        assertEquals("secreto", text(activity, R.id.inputToken));
        assertEquals("Versión 1.0.11 · Monitor local", text(activity, R.id.textVersion));
        assertEquals("Aún no se han detectado avisos de pago.", text(activity, R.id.textLastEvent));
        assertTrue(text(activity, R.id.textStatus).startsWith("Configuración guardada."));

        // Keeping only an https URL shows how a partial config loads: scheme and host still fill
        // in, the packages field falls back to its default package, and no status message is
        // shown.
        MonitorPreferences.preferences(app).edit().clear().putString("url", "https://pos.example.pe").apply();
        activity = open();
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinnerProtocol)).getSelectedItemPosition());
        assertEquals("pos.example.pe", text(activity, R.id.inputServerHost));
        assertEquals("com.bcp.innovacxion.yapeapp", text(activity, R.id.inputPackages));
        assertEquals("", text(activity, R.id.textStatus));
    }

    @Test
    public void asksForTheNotificationPermission() {
        // The request is made while the activity is set up, with no click needed.
        ShadowActivity.PermissionsRequest request = shadowOf(open()).getLastRequestedPermission();
        assertEquals(401, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    }

    @Test
    public void silentUpdateCheckShowsOnlyANewerVersion() throws Exception {
        // The server advertises a version above the app's 1.0.11, but with nothing saved, opening
        // the screen shows no dialog.
        System.setProperty("pos.version", "1.0.12");
        open();
        assertNull(ShadowDialog.getLatestDialog());

        Pos.link(app, Pos.url(), "secreto");
        open();
        // Once the phone is linked, opening alone brings up the update dialog, and it appears only
        // after Pos.await lets the check complete.
        Pos.await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Clears the recorded dialogs, so the null check below sees only what the manual check
        // does.
        ShadowDialog.reset();
        System.setProperty("pos.version", "1.0.11");
        MainActivity activity = open();
        click(activity, R.id.buttonCheckUpdate);
        Pos.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(ShadowDialog.getLatestDialog());
        // Exactly one toast: with equal versions the silent check on opening added none, and the
        // manual button reports its result as a toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void notificationAccessButtonOpensTheListenerSettings() {
        MainActivity activity = open();
        click(activity, R.id.buttonNotificationAccess);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void toggleShowsAndHidesTheTokenKeepingTheCursor() {
        MainActivity activity = open();
        EditText token = activity.findViewById(R.id.inputToken);
        token.setText("secreto");
        // The cursor is placed mid-text, so the test can tell that switching the transformation
        // method keeps the selection instead of resetting it.
        token.setSelection(3);
        click(activity, R.id.buttonToggleToken);
        assertTrue(token.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(3, token.getSelectionStart());
        assertEquals("◉", text(activity, R.id.buttonToggleToken));
        // The spoken description names the next action: once the token is shown, the button offers
        // to hide it.
        assertEquals("Ocultar token", activity.findViewById(R.id.buttonToggleToken).getContentDescription());
        click(activity, R.id.buttonToggleToken);
        assertTrue(token.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("○", text(activity, R.id.buttonToggleToken));
        assertEquals("Mostrar token", activity.findViewById(R.id.buttonToggleToken).getContentDescription());
    }

    @Test
    public void bindSavesTheConfigOnlyWhenTheServerAccepts() throws Exception {
        MainActivity activity = open();
        ((Spinner) activity.findViewById(R.id.spinnerProtocol)).setSelection(1);
        // With an empty token the check fails on the phone before any request, so the status is
        // set without waiting.
        type(activity, Pos.url().substring(7), "TIENDA01", "");
        click(activity, R.id.buttonBind);
        assertEquals("Complete servidor, código y token.", text(activity, R.id.textStatus));

        // A wrong token reaches the server, which answers 401 with its message; the screen
        // prefixes that message with "No se pudo vincular: " and saves nothing.
        type(activity, Pos.url().substring(7), "TIENDA01", "otro");
        click(activity, R.id.buttonBind);
        Pos.await(() -> text(activity, R.id.textStatus).startsWith("No se pudo"));
        assertEquals("No se pudo vincular: Código o token incorrecto.", text(activity, R.id.textStatus));
        assertTrue(MonitorPreferences.load(app).url.isEmpty());

        // A trailing slash on the host is removed before saving, since the saved URL below equals
        // Pos.url() exactly.
        type(activity, Pos.url().substring(7) + "/", "TIENDA01", "secreto");
        click(activity, R.id.buttonBind);
        Pos.await(() -> text(activity, R.id.textStatus).startsWith("Vinculado"));
        assertEquals("Vinculado: Bodega de prueba. Los datos quedaron guardados.", text(activity, R.id.textStatus));
        assertEquals(Pos.url(), MonitorPreferences.load(app).url);
        assertEquals("TIENDA01", MonitorPreferences.load(app).code);
    }

    @Test
    public void startMonitorPingsSavesAndStartsTheService() throws Exception {
        MainActivity activity = open();
        click(activity, R.id.buttonStart);
        // With empty fields the start button refuses at once and asks for the phone to be linked
        // first.
        assertEquals("Primero vincule este teléfono.", text(activity, R.id.textStatus));

        ((Spinner) activity.findViewById(R.id.spinnerProtocol)).setSelection(1);
        // The ping to the unreachable address fails, which gives the "Sin conexión: " status and
        // starts no service.
        type(activity, Pos.UNREACHABLE.substring(7), "TIENDA01", "secreto");
        click(activity, R.id.buttonStart);
        Pos.await(() -> text(activity, R.id.textStatus).startsWith("Sin conexión"));
        assertTrue(text(activity, R.id.textStatus).startsWith("Sin conexión: "));
        assertNull(shadowOf(app).getNextStartedService());

        // Clears earlier console output, so the contains check sees only this ping's line.
        Pos.printed.reset();
        type(activity, Pos.url().substring(7), "TIENDA01", "secreto");
        click(activity, R.id.buttonStart);
        Pos.await(() -> text(activity, R.id.textStatus).startsWith("Monitor iniciado"));
        assertEquals("Monitor iniciado. Verificando el acceso a notificaciones…", text(activity, R.id.textStatus));
        // The app reports its own version, permission 0 because listener access was not granted in
        // this test, and the authorized package list.
        assertTrue(Pos.printed.toString().contains("Ping: versión 1.0.11, permiso de notificaciones 0, aplicaciones com.bcp.innovacxion.yapeapp"));
        assertEquals(Pos.url(), MonitorPreferences.load(app).url);
        // A successful ping leads to both the saved URL and the started service, while the failed
        // ping above led to neither.
        assertEquals(MonitorForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopMonitorStopsTheService() {
        MainActivity activity = open();
        click(activity, R.id.buttonStop);
        // The stop request is sent even though no service was started in this test.
        assertEquals(MonitorForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(text(activity, R.id.textStatus).startsWith("Monitor detenido."));
    }

    @Test
    public void updateButtonOffersTheDownloadOrSaysWhy() throws Exception {
        System.setProperty("pos.version", "1.0.12");
        // The saved config points at the unreachable address while the server advertises 1.0.12.
        Pos.link(app, Pos.UNREACHABLE, "secreto");
        MainActivity activity = open();
        click(activity, R.id.buttonCheckUpdate);
        Pos.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No se pudo consultar la actualización.", ShadowToast.getTextOfLatestToast());

        // Only the typed host changes and the next check reaches the server, so the button uses
        // the fields on screen rather than the saved config.
        type(activity, Pos.url().substring(7), "TIENDA01", "secreto");
        click(activity, R.id.buttonCheckUpdate);
        Pos.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Descargar", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the server's url_descarga with ACTION_VIEW.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://localhost/paymonitor.apk", download.getDataString());

        // checkActivities(true) makes Robolectric throw when no activity can handle an intent; the
        // app turns that failure into the toast checked below.
        shadowOf(app).checkActivities(true);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No se pudo abrir el enlace de descarga.", ShadowToast.getTextOfLatestToast());

        // A server version below the app's counts as up to date, and the toast names the app's own
        // version, 1.0.11.
        System.setProperty("pos.version", "1.0.9");
        click(activity, R.id.buttonCheckUpdate);
        // Third toast: the failed first check, the failed download link, and this result.
        Pos.await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Ya tiene la versión más reciente (1.0.11).", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listenerTestNeedsAccessThenItsNoticeReachesTheListener() {
        MainActivity activity = open();
        // Without listener access the test notice is not sent, and the status asks for access
        // first.
        click(activity, R.id.buttonTestListener);
        assertTrue(text(activity, R.id.textStatus).startsWith("Primero conceda el acceso"));

        // Writes the secure setting that the app reads to decide whether the listener has access.
        Pos.grantListenerAccess(app);
        click(activity, R.id.buttonTestListener);
        // The test notice is posted under id 2403 with a fixed title, and the listener recognizes
        // that title further down.
        Notification test = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2403);
        assertEquals("RENROREX_PAY_LISTENER_TEST", test.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Enviando prueba de escucha…", text(activity, R.id.textLastEvent));

        // A listener built here is handed the test notice directly, as the system would deliver
        // it.
        PaymentNotificationListener listener = Robolectric.buildService(PaymentNotificationListener.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification(app.getPackageName(), app.getPackageName(), 2403, null,
                Process.myUid(), 0, test, Process.myUserHandle(), null, System.currentTimeMillis()));
        // The success text reaches the visible screen only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Prueba exitosa: Android entregó la notificación al monitor.", text(activity, R.id.textLastEvent));
    }

    @Test
    public void screenFollowsTheListenerWhileVisible() {
        MainActivity activity = open();
        PaymentNotificationListener listener = Robolectric.buildService(PaymentNotificationListener.class).create().get();
        // Connecting the listener updates both lines of the open screen once the main looper runs.
        listener.onListenerConnected();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Escucha de notificaciones activa. Esperando un pago de Yape o Plin.", text(activity, R.id.textLastEvent));
        assertEquals("Pay Monitor activo. Continuará ejecutándose en segundo plano.", text(activity, R.id.textStatus));
    }
}
