package app.scanner.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.journeyapps.barcodescanner.camera.CameraManager;
import com.journeyapps.barcodescanner.camera.CameraSettings;

/**
 * Switches the torch from ambient light readings. Readings strictly between 45 and 450 lux post
 * nothing, so the last decision holds until light crosses the other threshold.
 */
public final class TorchSensor implements SensorEventListener {
    CameraManager cameraManager;
    private Context context;
    private Handler handler;
    private CameraSettings settings;
    private Sensor sensor;

    /**
     * The Handler is bound to the constructing thread's looper, so cameraManager calls happen on
     * that thread.
     */
    public TorchSensor(Context context, CameraManager cameraManager, CameraSettings settings) {
        this.context = context;
        this.cameraManager = cameraManager;
        this.settings = settings;
        this.handler = new Handler();
    }

    /**
     * Only unregisters when start found a light sensor. Nulling the field makes a repeated stop do
     * nothing.
     */
    public void stop() {
        if (this.sensor != null) {
            ((SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
            this.sensor = null;
        }
    }

    /**
     * Does nothing unless settings.isAutoTorchEnabled() is true. On devices without a light sensor
     * the field stays null.
     */
    public void start() {
        if (this.settings.isAutoTorchEnabled()) {
            SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
            this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (this.sensor != null) {
                sensorManager.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor changedSensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // For the light sensor the first value is illuminance in lux.
        float lux = sensorEvent.values[0];
        if (this.cameraManager != null) {
            // Dark surroundings switch the torch on, bright ones switch it off.
            if (lux <= 45.0F) {
                this.handler.post(new TorchToggleTask(this, true));
            } else if (lux >= 450.0F) {
                this.handler.post(new TorchToggleTask(this, false));
            }
        }
    }
}
