package com.zebra.rfid.orientation;

public class Regression {

    private static final int DEFAULT_MIN_DATA_POINTS = 15;
    private static final int DEFAULT_MAX_DATA_POINTS = 256;
    private static final long DEFAULT_MAX_DATA_AGE = 10000;

    private final float[] BASE_COEFF = new float[]{50, 1, .05f, 0, 0};

    private final DataQueue dataQueue;
    private final float[] coeff = BASE_COEFF.clone();
    private final float[] peak;

    private boolean running; // set to false once the native resources have been released

    /**
     * maxAge is in milliseconds. An int argument picks the maxPoints overload, and only a long
     * picks this one.
     */
    public Regression(int maxPoints, long maxAge) {
        dataQueue = new DataQueue(maxPoints, maxAge);
        peak = new float[]{Float.NaN, Float.NaN};
        VulkanInterface.initialize();
        running = true;
    }

    public Regression() {
        this(DEFAULT_MAX_DATA_POINTS, DEFAULT_MAX_DATA_AGE);
    }

    public Regression(int maxPoints) {
        this(maxPoints, DEFAULT_MAX_DATA_AGE);
    }

    public Regression(long maxAge) {
        this(DEFAULT_MAX_DATA_POINTS, maxAge);
    }

    @Override
    protected void finalize() throws Throwable {
        // stopComputation has already released the native resources of a stopped regression.
        if (running)
            VulkanInterface.destroy();
        super.finalize();
    }

    public static void loadLib() {
        VulkanInterface.loadLib();
    }

    public boolean addDataPoint(float theta, float phi, float rssi) {
        return dataQueue.addData(theta, phi, rssi);
    }

    public void purgeData() {
        dataQueue.purge();
    }

    public void stopComputation() {
        // Taken with the coeff lock, so the native resources are never released during a compute
        // or peak search.
        synchronized (coeff) {
            running = false;
            VulkanInterface.destroy();
        }
    }

    public void performComputation() {
        if (!running) {
            return;
        }
        final float[][] dataArrays = new float[3][]; // this will hold the theta, phi, and rssi in that order
        dataQueue.loadData(dataArrays);

        // Below the minimum sample count, the peak is reported as NaN rather than fitted.
        if (dataArrays[0].length < DEFAULT_MIN_DATA_POINTS) {
            synchronized (peak) {
                peak[0] = Float.NaN;
                peak[1] = Float.NaN;
            }
            return;
        }

        // Locks are taken coeff then peak, so the coefficients read by evaluatePeak are the ones
        // just computed.
        synchronized (coeff) {
            // stopComputation may have released the native resources since the check above. Skip
            // the computation if it did.
            if (!running) {
                return;
            }
            // run VulkanInterface regression
            VulkanInterface.compute(dataArrays[0], dataArrays[1], dataArrays[2], coeff);

            synchronized (peak) {
                VulkanInterface.evaluatePeak(coeff, peak);
            }
        }
    }

    /**
     * Returns a copy taken under the lock, so callers never see a half-updated pair.
     */
    public float[] getPeak() {
        synchronized (peak) {
            return new float[]{peak[0], peak[1]};
        }
    }
}
