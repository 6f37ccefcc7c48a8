/*
 * Keeps a bounded, time-limited ring buffer of (theta, phi, rssi) samples in parallel arrays that
 * share the indices head and nElements. addData writes at the tail and, once the buffer is full,
 * overwrites the oldest sample. loadData first drops samples older than MAX_AGE milliseconds, then
 * copies the rest, oldest first, into three new arrays. Every non-private method is synchronized
 * on the instance.
 */
package com.zebra.rfid.orientation;

class DataQueue {

    private final static String TAG = "DataQueue";

    private final int MAX_ELEMENTS;
    private final long MAX_AGE;

    private int head;

    private final float[] thetaArr;
    private final float[] phiArr;
    private final float[] rssiArr;
    private final long[] timestampArr;

    private int nElements;

    DataQueue(
            int maxElems,
            long maxAge) {
        MAX_ELEMENTS = maxElems;
        MAX_AGE = maxAge;
        head = 0;
        nElements = 0;
        thetaArr = new float[maxElems];
        phiArr = new float[maxElems];
        rssiArr = new float[maxElems];
        timestampArr = new long[maxElems];
    }

    synchronized boolean addData(float theta, float phi, float rssi) {
        // Tail is the slot after the newest sample, wrapping around: with MAX_ELEMENTS 4, head 3
        // and nElements 2, tail is (3 + 2) % 4 = 1.
        int tail = (head + nElements) % MAX_ELEMENTS;
        thetaArr[tail] = theta;
        phiArr[tail] = phi;
        rssiArr[tail] = rssi;
        timestampArr[tail] = System.currentTimeMillis();
        if (nElements < MAX_ELEMENTS) {
            nElements++;
        } else {
            // When the buffer is full, tail equals head, so the oldest sample was just overwritten
            // and head moves on to the next-oldest.
            head = (head + 1) % MAX_ELEMENTS;
        }
        return true;
    }

    synchronized void purge() {
        // Only the indices are reset; the old values stay in the arrays until later adds overwrite
        // them.
        head = 0;
        nElements = 0;
    }

    private void popAgedData() {
        long currentTime = System.currentTimeMillis();
        // Stops at the first sample that is not older than MAX_AGE, because timestamps rise from
        // head to tail.
        while (nElements > 0 && (currentTime - timestampArr[head]) > MAX_AGE) {
            head = ++head % MAX_ELEMENTS;
            nElements--;
        }
    }

    synchronized void loadData(float[][] dataContainer) {
        if (dataContainer.length != 3) {
            throw new IllegalArgumentException(
                    String.format(
                            "dataContainer array must have length 3, received %d",
                            dataContainer.length));
        }
        popAgedData();
        for (int i = 0; i < 3; i++) {
            dataContainer[i] = new float[nElements];
        }
        if (nElements == 0) {
            return;
        }
        // Live samples wrap past the end of the array. With MAX_ELEMENTS 8, head 6 and nElements
        // 4, two values come from indices 6 and 7, then two from 0 and 1.
        if (head + nElements >= MAX_ELEMENTS) {
            System.arraycopy(thetaArr, head, dataContainer[0], 0, MAX_ELEMENTS - head);
            System.arraycopy(
                    thetaArr,
                    0,
                    dataContainer[0],
                    MAX_ELEMENTS - head,
                    nElements - (MAX_ELEMENTS - head));
            System.arraycopy(phiArr, head, dataContainer[1], 0, MAX_ELEMENTS - head);
            System.arraycopy(
                    phiArr,
                    0,
                    dataContainer[1],
                    MAX_ELEMENTS - head,
                    nElements - (MAX_ELEMENTS - head));
            System.arraycopy(rssiArr, head, dataContainer[2], 0, MAX_ELEMENTS - head);
            System.arraycopy(
                    rssiArr,
                    0,
                    dataContainer[2],
                    MAX_ELEMENTS - head,
                    nElements - (MAX_ELEMENTS - head));
        } else {
            System.arraycopy(thetaArr, head, dataContainer[0], 0, nElements);
            System.arraycopy(phiArr, head, dataContainer[1], 0, nElements);
            System.arraycopy(rssiArr, head, dataContainer[2], 0, nElements);
        }
    }


}
