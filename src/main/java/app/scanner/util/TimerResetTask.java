package app.scanner.util;

class TimerResetTask implements Runnable {
    final PowerStatusReceiver owner;
    final boolean value;

    TimerResetTask(PowerStatusReceiver receiver, boolean enabled) {
        owner = receiver;
        value = enabled;
    }

    /**
     * Stores the flag, then re-arms the countdown only while the timer's receiver is registered.
     */
    @Override
    public void run() {
        owner.timer.active = value;
        if (owner.timer.receiverRegistered) {
            owner.timer.resetTimer();
        }
    }
}
