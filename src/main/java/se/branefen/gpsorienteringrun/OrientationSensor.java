/*
 * Turns accelerometer and magnetometer events into a smoothed compass heading. Nothing changes
 * until updateOrientation has received readings from both sensors. After that, each call builds a
 * rotation matrix and moves azimuth a twentieth of the way toward the new reading along the
 * shorter way round the circle. heading then follows azimuth at a rate set by how far apart the
 * two are, and getHeading reports it on a 0 to 360 scale.
 */
package se.branefen.gpsorienteringrun;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class OrientationSensor {
    /**
     * Static, so the latest readings are shared by every instance.
     */
    private static float[] accelerometerValues;
    private static float[] magnetometerValues;
    private double azimuth = 0;     // compass direction
    private float heading = 0;      // used to stabilise compass
    private double roll = 0;

    public OrientationSensor() {
    }

    public void updateOrientation(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = event.values;
        }

        if((accelerometerValues != null) && (magnetometerValues != null)) {

            float[] R = new float[16];
            float[] I = new float[16];
            // getRotationMatrix returns false when it cannot build a matrix, and then this call
            // changes nothing.
            if (SensorManager.getRotationMatrix(R, I, accelerometerValues, magnetometerValues)) {

                // orientation contains the azimuth (direction of rotation), pitch and roll
                float[] orientation = new float[4];
                SensorManager.getOrientation(R, orientation);

                // Radians to degrees, in the range -180 to 180.
                double newAzimuth = (180 * orientation[0]) / Math.PI;   // values -180 - 180
                float pitch = (float) (orientation[1]);   // radians
                // Roll moves a tenth of the way toward each new reading.
                roll = roll + (double) ((180 * orientation[2] / Math.PI) - roll) / 10;

                // Example: azimuth 170 and new reading -170 fall in the last branch, adding (360 -
                // 170 - 170) / 20 = 1 to give 171, so the turn goes through 180 rather than back
                // through 0.
                if (newAzimuth > azimuth) {
                    if (newAzimuth - azimuth < 180) {
                        azimuth = azimuth + (double) (newAzimuth - azimuth) / 20;
                    } else {
                        azimuth = azimuth + (double) (-360 + newAzimuth - azimuth) / 20;
                    }
                } else {
                    if (azimuth - newAzimuth < 180) {
                        azimuth = azimuth - (double) (azimuth - newAzimuth) / 20;
                    } else {
                        azimuth = azimuth + (double) (360 - azimuth + newAzimuth) / 20;
                    }
                }

                // Values past either end snap to the opposite end of the range.
                if (azimuth < -180) {
                    azimuth = 180;
                } else if (azimuth > 180) {
                    azimuth = -180;
                }

                // stabilise compas with fairly loose control at fast rates of turn, but tighter control at slow rotation
                double diff = azimuth - heading;
                if (diff > 180) {
                    diff = diff - 360;
                } else if (diff < -180) {
                    diff = diff + 360;
                }

                if (Math.abs(diff) < 4) {
                    heading = (float) (heading + diff / 100.);      // tight controlled rotation from stable position (especially if rotating)
                } else if (Math.abs(diff) < 10) {
                    // The divisor falls linearly from 100 at a difference of 4 to 5 at 10, e.g. a
                    // difference of 7 gives 52.5, a step of about 0.13 degrees.
                    double divisor = -95. * (Math.abs(diff) - 4) / 6 + 100;     // makes the rotation gradually looser if turning more quickly
                    heading = (float) (heading + diff / divisor);
                } else {
                    heading = (float) (heading + (diff) / 5);        // fairly rapidly changing directions
                }

                if (heading < -180) {
                    heading = 180;
                } else if (heading > 180) {
                    heading = -180;
                }

            }
        }
    }

    public float getHeading() {
        float heading360;
        // Example: -90 becomes 270.
        if(heading < 0) {
            heading360 = heading + 360;
        } else {
            heading360 = heading;
        }
        return heading360;

    }
}
