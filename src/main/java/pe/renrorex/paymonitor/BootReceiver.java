/*
 * Starts the foreground monitor service when any broadcast arrives and the saved config is
 * complete. Any failure to start is swallowed so it does not escape onReceive.
 */
package pe.renrorex.paymonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MonitorPreferences.load(context).complete()) {
            try {
                ContextCompat.startForegroundService(context, new Intent(context, MonitorForegroundService.class));
            } catch (Exception ignored) {
            }
        }
    }
}
