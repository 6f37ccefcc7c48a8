/*
 * Estimates the direction toward a signal source by pairing RSSI readings with the device's
 * orientation. addRssiEntry feeds each reading, together with the current rotation angles, into a
 * Regression. A background HandlerThread, started by register, recomputes the regression peak only
 * when new data was accepted and stores it under dataLock. getDirection turns that stored peak
 * into angles relative to the device's current yaw and pitch. unregister stops the thread and
 * drops the regression. addRssiEntry and purge need a tracker that is freshly constructed or
 * registered, because they use the regression that unregister sets to null.
 */
package com.zebra.rfid.api3;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zebra.rfid.orientation.Regression;

class DirectionTracker {
    private static final String TAG = "DirectionTracker";
    private static final int MIN_DATA_COUNT = 10;
    private static final int MAX_DATA_POINTS = 50;
    /**
     * Subtracted from each RSSI so stronger readings become larger positive values. Example: -60
     * dBm becomes 15.
     */
    private static final int MIN_RSSI = -75;
    private static final double HISTORICAL_PERCENTAGE = 0.8;
    private static final double HISTORICAL_POWER = 0.9160864785635765;
    /**
     * In milliseconds. The first pass runs after 500 ms, and later passes every 1000 ms.
     */
    private static final long CALCULATION_DELAY = 500;

    private final RotationManager rotationManager;
    private final Object dataLock;
    private final float antennaDirectionThetaOffset;
    private Regression regression;
    private float[] direction;
    /**
     * Volatile because it is set on the caller's thread in addRssiEntry and cleared on the
     * calculation thread.
     */
    private volatile boolean updated;
    private boolean isRegistered = false;
    private Handler calculationHandler;
    private HandlerThread calculationThread;
    private final Runnable CALCULATION_LOOP = new Runnable() {
        @Override
        public void run() {
            // Once unregistered, the loop returns without posting itself again, which ends it.
            if (!isRegistered)
                return;

            try {
                if (updated) {
                    // Cleared before computing, so points added during a long computation set it
                    // again and trigger another pass.
                    updated = false;
                    float[] newDirection = computeDirection();
                    synchronized (dataLock) {
                        // The whole array is swapped under dataLock, and getDirection reads it
                        // under the same lock.
                        direction = newDirection;
                        Log.i(TAG, "Updated direction");
                    }
                }

                // The handler is null after unregister. If computeDirection throws, the catch logs
                // it and this repost is skipped, so the loop does not run again.
                if (calculationHandler != null)
                    calculationHandler.postDelayed(this, CALCULATION_DELAY * 2);
            } catch (Exception ex) {
                Log.e(TAG, "ERR:", ex);
            }
        }
    };

    DirectionTracker(Context context) {
        rotationManager = new RotationManager(context);
        regression = new Regression();
        updated = false;
        // -15 degrees in radians, about -0.2618, added to the estimated theta in getDirection.
        antennaDirectionThetaOffset = (float) (-15. * Math.PI / 180);

        // A NaN pair means no estimate yet. getDirection returns NaN until the first computation
        // finishes.
        direction = new float[] {Float.NaN, Float.NaN};
        dataLock = new Object();
    }

    /**
     * Does nothing if already registered. Each registration starts a new calculation thread.
     */
    synchronized void register() {
        if (!isRegistered) {
            rotationManager.register();
            // unregister releases the regression, so registering again starts a new one.
            if (regression == null)
                regression = new Regression();

            calculationThread = new HandlerThread("DirectionTracker Calculation Thread");
            calculationThread.start();

            calculationHandler = new Handler(calculationThread.getLooper());
            calculationHandler.postDelayed(CALCULATION_LOOP, CALCULATION_DELAY);

            isRegistered = true;
        }
    }

    synchronized void unregister() {
        if (isRegistered) {
            isRegistered = false;

            // The loop callback is removed before the thread quits and the fields are nulled, so
            // no pending pass runs on a dead looper.
            calculationHandler.removeCallbacks(CALCULATION_LOOP);
            calculationThread.quit();
            calculationHandler = null;
            calculationThread = null;

            rotationManager.unregister();
            // The regression is stopped and dropped. A later register creates a fresh one, losing
            // earlier data.
            regression.stopComputation();
            regression = null;
        }
    }

    synchronized void addRssiEntry(float rssi) {
        final RotationManager.Rotation rotation = rotationManager.getRotation();
        // With no rotation reading the sample is dropped, because an RSSI value cannot be placed
        // without an orientation.
        if (rotation == null) {
            return;
        }
        final double[] orientation = rotation.getAngles();
        if (regression.addDataPoint((float)orientation[2], (float)orientation[0], rssi - MIN_RSSI)) {
            // Only a true result from addDataPoint flags the loop to recompute.
            updated = true;
        }
    }

    synchronized void purge() {
        regression.purgeData();
    }

    private float[] computeDirection() {
        // The loop runs outside this object's lock, so unregister may have nulled the regression
        // in between. A NaN pair is returned in that case.
        if (regression == null) {
            return new float[]{Float.NaN, Float.NaN};
        }

        final long start = System.currentTimeMillis();
        regression.performComputation();
        final float[] result = regression.getPeak();
        final long diff = System.currentTimeMillis() - start;

        Log.i(TAG, String.format("Direction computation took %.3f seconds", diff / 1000f));

        return result;
    }

    float[] getDirection() {
        // With no estimate yet, the result is NaN without reading the rotation.
        if (Float.isNaN(direction[0]) || Float.isNaN(direction[1])) {
            return new float[] {Float.NaN, Float.NaN};
        }

        final RotationManager.Rotation rotation;
        float theta, phi;
        synchronized (dataLock) {
            rotation = getRotation();
            // Example: peak theta 1.0, offset -0.2618 and yaw 2.0 give -1.2618, already inside the
            // range.
            theta = direction[0] + antennaDirectionThetaOffset - rotation.yaw;
            phi = direction[1] - rotation.pitch;
        }

        // A single shift wraps theta into [-π, π] when it is at most one turn out. Example: 3.5
        // becomes 3.5 - 6.2832 = -2.7832.
        if (theta > Math.PI) {
            theta -= 2 * Math.PI;
        } else if (theta < -Math.PI) {
            theta += 2 * Math.PI;
        }
        // Phi is folded into [-π/2, π/2] by shifting it a half turn.
        if (phi > Math.PI / 2) {
            phi -= Math.PI;
        } else if (phi < -Math.PI / 2) {
            phi += Math.PI;
        }

        return new float[] {theta, phi};
    }

    RotationManager.Rotation getRotation() {
        return rotationManager.getRotation();
    }
}
