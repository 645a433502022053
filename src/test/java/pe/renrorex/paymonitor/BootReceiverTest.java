/*
 * Checks that a boot-completed broadcast starts the monitor's foreground service only once a
 * complete configuration is saved, even one pointing at an address nothing answers, so the boot
 * path goes by the saved fields alone.
 */
package pe.renrorex.paymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheMonitorOnlyWithACompleteConfig() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast before the started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        Pos.link(app, Pos.UNREACHABLE, "secreto");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MonitorForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
