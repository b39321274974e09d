/*
 * Runs a timeout action after five minutes without a resetTimer call, but only while onBattery is
 * true. start registers a battery-change receiver, built with this timer, and arms the timer.
 * TimerResetTask sets onBattery and re-arms the timer while the receiver is registered. stop
 * cancels pending callbacks and unregisters the receiver.
 */
package app.scanner.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = TimeUnit.MINUTES.toMillis(5);
    boolean onBattery;
    private final BroadcastReceiver batteryReceiver;
    private final Context context;

    /**
     * Prevents a second registration, and prevents unregistering a receiver that was never
     * registered.
     */
    boolean receiverRegistered = false;

    Handler handler;
    private Runnable timeoutAction;

    public InactivityTimer(Context context, Runnable timeoutAction) {
        this.context = context;
        this.timeoutAction = timeoutAction;
        this.batteryReceiver = new PowerStatusReceiver(this, null);
        this.handler = new Handler();
    }

    public void stop() {
        this.handler.removeCallbacksAndMessages(null);
        if (this.receiverRegistered) {
            this.context.unregisterReceiver(this.batteryReceiver);
            this.receiverRegistered = false;
        }
    }

    public void start() {
        if (!this.receiverRegistered) {
            this.context.registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            this.receiverRegistered = true;
        }
        resetTimer();
    }

    public void resetTimer() {
        // Clears any pending timeout first, so at most one is queued. When not on battery nothing
        // is posted again and the timer stays idle.
        this.handler.removeCallbacksAndMessages(null);
        if (this.onBattery) {
            this.handler.postDelayed(this.timeoutAction, INACTIVITY_DELAY_MS);
        }
    }
}
