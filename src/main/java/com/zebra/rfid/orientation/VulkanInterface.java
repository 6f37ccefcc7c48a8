/*
 * Thin static wrapper over four native functions in the library that loadLib loads. Until that
 * library is loaded, any call to a native method here throws UnsatisfiedLinkError.
 */
package com.zebra.rfid.orientation;

import android.util.Log;

abstract class VulkanInterface {

    private static native void VulkanInit();

    private static native void VulkanCompute(final float[] theta, final float[] phi, final float[] rssi, float[] outCoeff);

    private static native void FindPeak(final float[] coeff, float[] outCoord);

    private static native void VulkanDestroy();

    static void loadLib() {
        try {
            System.loadLibrary("volume-vulkan-lib");
            Log.i("VULKAN INTERFACE", "Successfully loaded lib");
        } catch (UnsatisfiedLinkError e) {
            Log.e("VULKAN INTERFACE", "Failed to load native library", e);
        }
    }

    static void initialize() {
        VulkanInit();
    }

    static void compute(final float[] theta, final float[] phi, final float[] rssi, float[] outCoeff) {
        VulkanCompute(theta, phi, rssi, outCoeff);
    }

    static void evaluatePeak(final float[] coeff, float[] outCoord) {
        FindPeak(coeff, outCoord);
    }

    static void destroy() {
        VulkanDestroy();
    }

}
