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
    CameraManager callback;
    private Context context;
    private Handler handler;
    private CameraSettings settings;
    private Sensor sensor;

    /**
     * The Handler is bound to the constructing thread's looper, so callback calls happen on that
     * thread.
     */
    public TorchSensor(Context context, CameraManager callback, CameraSettings settings) {
        this.context = context;
        this.callback = callback;
        this.settings = settings;
        this.handler = new Handler();
    }

    /**
     * Only unregisters when start found a light sensor. Nulling the field makes a repeated stop do
     * nothing.
     */
    public void stop() {
        if (this.sensor != null) {
            ((SensorManager) this.context.getSystemService("sensor")).unregisterListener(this);
            this.sensor = null;
        }
    }

    /**
     * Does nothing unless settings.isAutoTorchEnabled() is true. Sensor type 5 is the light sensor. On devices
     * without one the field stays null.
     */
    public void start() {
        if (this.settings.isAutoTorchEnabled()) {
            SensorManager sensorManager = (SensorManager) this.context.getSystemService("sensor");
            this.sensor = sensorManager.getDefaultSensor(5);
            Sensor lightSensor = this.sensor;
            if (lightSensor != null) {
                sensorManager.registerListener(this, lightSensor, 3);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor changedSensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // For the light sensor the first value is illuminance in lux.
        float f = ((float) sensorEvent.values[0]) ;
        if (this.callback != null) {
            // Dark surroundings switch the torch on, bright ones switch it off.
            if (f <= 45.0F) {
                this.handler.post(new TorchToggleTask(this, true));
            } else if (f >= 450.0F) {
                this.handler.post(new TorchToggleTask(this, false));
            }
        }
    }
}
