package app.scanner.util;

/**
 * Carries one on/off value onto the posting thread for the sensor's camera manager.
 */
class TorchToggleTask implements Runnable {
    final TorchSensor owner;
    final boolean enabled;

    TorchToggleTask(TorchSensor sensor, boolean enabled) {
        this.owner = sensor;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        this.owner.cameraManager.setTorch(this.enabled);
    }
}
