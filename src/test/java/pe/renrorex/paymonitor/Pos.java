package pe.renrorex.paymonitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import pos.PosServer;

/** Runs the POS stand-in on a loopback port for one test class, and waits for the app's threads. */
final class Pos {
    static final String UNREACHABLE = "http://127.0.0.1:1";
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static final PrintStream console = System.out;
    private static HttpServer server;

    static void start() throws Exception {
        server = PosServer.start(0);
        System.setOut(new PrintStream(printed, true, "UTF-8"));
    }

    static void stop() {
        System.setOut(console);
        server.stop(0);
    }

    static String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    static void link(Context context, String url, String token) {
        MonitorPreferences.save(context, new MonitorPreferences.Config(url, "TIENDA01", token, "com.bcp.innovacxion.yapeapp"));
    }

    /** Grants notification access as the system's settings record it. */
    static void grantListenerAccess(Context context) {
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                "pe.renrorex.paymonitor/pe.renrorex.paymonitor.PaymentNotificationListener");
    }

    /** Runs the main looper until done holds, for at most 10 seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
