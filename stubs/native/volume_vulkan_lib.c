/*
 * Stand-in for the orientation library "volume-vulkan-lib" (Vulkan GPU compute) that
 * com.zebra.rfid.orientation.VulkanInterface loads: the same four JNI functions, on the CPU.
 * VulkanCompute fits rssi ~ c0 + c1 x + c2 y + c3 z by least squares, where (x, y, z) is the unit
 * vector of a sample's direction (theta around, phi up); c4 gets the fit's RMS residual.
 * FindPeak gives the direction in which the fit is highest: the direction of (c1, c2, c3).
 */
#include <jni.h>
#include <math.h>

#define FN(name) JNIEXPORT void JNICALL Java_com_zebra_rfid_orientation_VulkanInterface_##name

FN(VulkanInit)(JNIEnv *env, jclass cls) {}

FN(VulkanDestroy)(JNIEnv *env, jclass cls) {}

static void basis(double theta, double phi, double v[4]) {
    v[0] = 1;
    v[1] = cos(phi) * cos(theta);
    v[2] = cos(phi) * sin(theta);
    v[3] = sin(phi);
}

FN(VulkanCompute)(JNIEnv *env, jclass cls, jfloatArray thetaArr, jfloatArray phiArr, jfloatArray rssiArr, jfloatArray outCoeff) {
    jsize n = (*env)->GetArrayLength(env, rssiArr);
    jfloat *theta = (*env)->GetFloatArrayElements(env, thetaArr, NULL);
    jfloat *phi = (*env)->GetFloatArrayElements(env, phiArr, NULL);
    jfloat *rssi = (*env)->GetFloatArrayElements(env, rssiArr, NULL);
    double a[4][5] = {{0}}, v[4], c[4];
    int i, j, k;
    /* Normal equations, with a small ridge that keeps them solvable when the samples span few directions. */
    for (i = 0; i < n; i++) {
        basis(theta[i], phi[i], v);
        for (j = 0; j < 4; j++) {
            for (k = 0; k < 4; k++) a[j][k] += v[j] * v[k];
            a[j][4] += v[j] * rssi[i];
        }
    }
    for (j = 1; j < 4; j++) a[j][j] += 1e-6 * (n + 1);
    /* Gaussian elimination with partial pivoting, then back substitution. */
    for (j = 0; j < 4; j++) {
        int p = j;
        for (k = j + 1; k < 4; k++) if (fabs(a[k][j]) > fabs(a[p][j])) p = k;
        for (k = 0; k < 5; k++) { double t = a[j][k]; a[j][k] = a[p][k]; a[p][k] = t; }
        for (i = j + 1; i < 4; i++) {
            double f = a[i][j] / a[j][j];
            for (k = j; k < 5; k++) a[i][k] -= f * a[j][k];
        }
    }
    for (j = 3; j >= 0; j--) {
        c[j] = a[j][4];
        for (k = j + 1; k < 4; k++) c[j] -= a[j][k] * c[k];
        c[j] /= a[j][j];
    }
    double squares = 0;
    for (i = 0; i < n; i++) {
        basis(theta[i], phi[i], v);
        double e = rssi[i] - (c[0] + c[1] * v[1] + c[2] * v[2] + c[3] * v[3]);
        squares += e * e;
    }
    jfloat out[5] = {c[0], c[1], c[2], c[3], n > 0 ? sqrt(squares / n) : 0};
    (*env)->SetFloatArrayRegion(env, outCoeff, 0, 5, out);
    (*env)->ReleaseFloatArrayElements(env, thetaArr, theta, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, phiArr, phi, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, rssiArr, rssi, JNI_ABORT);
}

FN(FindPeak)(JNIEnv *env, jclass cls, jfloatArray coeffArr, jfloatArray outCoord) {
    jfloat c[5];
    (*env)->GetFloatArrayRegion(env, coeffArr, 0, 5, c);
    jfloat peak[2] = {atan2f(c[2], c[1]), atan2f(c[3], hypotf(c[1], c[2]))};
    (*env)->SetFloatArrayRegion(env, outCoord, 0, 2, peak);
}
