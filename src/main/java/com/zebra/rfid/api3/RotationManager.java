/*
 * Tracks the device's orientation from the Android rotation-vector sensor and keeps the latest
 * reading as a Rotation of yaw, pitch and roll in radians. register starts the listener, each
 * sensor event replaces the stored Rotation, and unregister stops updates. getRotation returns
 * null until the first event arrives. The stored reading is read and written under the instance
 * lock, so callers always get a whole Rotation object.
 */
package com.zebra.rfid.api3;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

class RotationManager {
    private static final String TAG = RotationManager.class.getSimpleName();

    private static RotationManager instance = null;

    private final SensorManager sensorManager;
    private final Sensor rotationSensor;
    private Rotation rotation = null;

    private final SensorEventListener rotationListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                final float[] rotationMatrix = new float[9];
                // The rotation vector becomes a 3x3 matrix in a 9-element array, which
                // getOrientation turns into azimuth, pitch and roll in radians.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

                final float[] orientations = new float[3];
                SensorManager.getOrientation(rotationMatrix, orientations);

                // When roll is at least π/2 in size, yaw is turned by π and pitch is mirrored,
                // while roll is kept. For example, yaw -1.0 becomes about 2.14 and pitch 0.3
                // becomes π-0.3, about 2.84; yaw stays within -π to π.
                if (Math.abs(orientations[2]) >= (Math.PI / 2)) {
                    orientations[0] += (orientations[0] <= 0.0f) ? Math.PI : -Math.PI;
                    orientations[1] = (float) (((orientations[1] >= 0.0f) ? Math.PI : -Math.PI) - orientations[1]);
                }
                setRotation(new Rotation(orientations));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.v(TAG, "Ignored sensor accuracy changed");
        }
    };

    RotationManager(final Context context) {
        this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        // Construction still succeeds without the sensor, but no rotation events can then arrive,
        // so getRotation keeps returning null.
        if (this.rotationSensor == null) {
            Log.e(TAG, "FAILED TO GET ROTATION SENSOR");
        }
    }

    public static class Rotation {
        public float yaw;
        public float pitch;
        public float roll;

        public Rotation(final float[] orientations) {
            this.yaw = orientations[0];
            this.pitch = orientations[1];
            this.roll = orientations[2];
        }

        /**
         * Order is pitch, roll, yaw, not the order of the fields.
         */
        public double[] getAngles() {
            final double[] angles = {
                    pitch,
                    roll,
                    yaw,
            };
            return angles;
        }
    }

    public synchronized Rotation getRotation() {
        return rotation;
    }

    private synchronized void setRotation(final Rotation rotation) {
        this.rotation = rotation;
    }

    public synchronized void register() {
            // SENSOR_DELAY_FASTEST asks for events as often as the sensor can deliver them.
            sensorManager.registerListener(this.rotationListener, this.rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public synchronized void unregister() {
        sensorManager.unregisterListener(this.rotationListener);
    }
}
