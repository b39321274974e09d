/*
 * Runnable that copies a battery state into the receiver's timer. It re-arms the timer only while
 * that timer's receiver is registered, so a stopped timer stays idle.
 */
package app.scanner.util;

class TimerResetTask implements Runnable {
    final PowerStatusReceiver owner;
    final boolean onBattery;

    TimerResetTask(PowerStatusReceiver receiver, boolean onBattery) {
        owner = receiver;
        this.onBattery = onBattery;
    }

    @Override
    public void run() {
        owner.timer.onBattery = onBattery;
        if (owner.timer.receiverRegistered) {
            owner.timer.resetTimer();
        }
    }
}
