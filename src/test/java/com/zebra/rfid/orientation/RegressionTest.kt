/*
 * Checks the Regression peak fit and the DataQueue sample buffer. Regression.loadLib() is called
 * before any instance is built. Samples go in through addDataPoint, performComputation fits them,
 * and peak holds theta and phi, or NaN when fewer than 15 samples were given.
 */
package com.zebra.rfid.orientation

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RegressionTest {
  @Test
  fun `Regression finds the peak from 15 samples or more, none from fewer`() {
    Regression.loadLib()
    val regression = Regression()
    // RSSI grows with the cosine of the angle to the direction (theta 1.2, phi 0.3).
    fun sample(theta: Double, phi: Double) = regression.addDataPoint(theta.toFloat(), phi.toFloat(),
      (30 + 20 * (cos(phi) * cos(0.3) * cos(theta - 1.2) + sin(phi) * sin(0.3))).toFloat())
    // 14 samples with theta from -2.6 in steps of 0.4 and phi cycling -0.4, 0, 0.4, one short of
    // the 15 needed.
    for (k in 0 until 14) sample(k * 0.4 - 2.6, (k % 3 - 1) * 0.4)
    regression.performComputation()
    assertTrue(regression.peak[0].isNaN())
    sample(0.0, 0.5)
    regression.performComputation()
    assertArrayEquals(floatArrayOf(1.2f, 0.3f), regression.peak, 1e-3f)
  }

  @Test
  fun `DataQueue keeps the newest samples oldest first and drops aged ones`() {
    // Capacity 3 and an age of 100 ms: four adds keep the last three, and the 150 ms pause ages
    // them all out before the fifth add.
    val queue = DataQueue(3, 100)
    for (k in 1..4) queue.addData(k.toFloat(), -k.toFloat(), 10f * k)
    val data = arrayOfNulls<FloatArray>(3)
    queue.loadData(data)
    // loadData fills one array per value position, first, second and third values, each oldest
    // first.
    assertArrayEquals(arrayOf(floatArrayOf(2f, 3f, 4f), floatArrayOf(-2f, -3f, -4f), floatArrayOf(20f, 30f, 40f)), data)
    Thread.sleep(150)
    queue.addData(5f, -5f, 50f)
    queue.loadData(data)
    assertArrayEquals(arrayOf(floatArrayOf(5f), floatArrayOf(-5f), floatArrayOf(50f)), data)
  }
}
