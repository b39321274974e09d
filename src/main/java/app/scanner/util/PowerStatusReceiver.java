package app.scanner.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Tells its InactivityTimer whether the device runs on battery, so the timeout is armed only then.
 */
final class PowerStatusReceiver extends BroadcastReceiver {
    final InactivityTimer timer;

    PowerStatusReceiver(InactivityTimer timer, EmptyMarker unused) {
        this.timer = timer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            boolean onBattery = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) <= 0;
            timer.handler.post(new TimerResetTask(this, onBattery));
        }
    }
}
