package com.zebra.rfid.api3

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import com.zebra.rfid.orientation.Regression
import com.zebra.rfid.sled.Rfd40Sled
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class TagIsolateTest {
  private val app = RuntimeEnvironment.getApplication()
  private val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
  private val sensors = shadowOf(app.getSystemService(SensorManager::class.java)).apply { addSensor(sensor) }
  private val target = "E28011700000020A1B2C3D01"

  /** Turns the phone by [angle] about its axis [axis] (0 = x, 1 = y, 2 = z): a rotation vector event. */
  private fun turn(axis: Int, angle: Double) = sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
    sensor, FloatArray(4).also { it[axis] = sin(angle / 2).toFloat(); it[3] = cos(angle / 2).toFloat() }).build())

  /** Lets [ms] pass for the sled's reads and for Robolectric's clock, which the trackers' handlers run on. */
  private fun pass(ms: Long) {
    Thread.sleep(ms)
    SystemClock.sleep(ms)
  }

  @Test
  fun `TagIsolate on the sled scores the target and finds its direction, stop restores the reader once`() {
    Rfd40Sled.PAIRED.clear()
    val sled = Rfd40Sled("RFD40").pair().tag(target, -60).tag("E28011700000020A1B2C3D02", -40)
      .tag("300833B2DDD9014000000001", -40)
    val r = Readers(app, ENUM_TRANSPORT.BLUETOOTH).GetAvailableRFIDReaderList()[0].rfidReader
    r.connect()
    r.Events.setTagReadEvent(true)
    r.Actions.PreFilters.add(PreFilters().PreFilter().apply {
      setAntennaID(1); setTagPattern("3008"); setTagPatternBitCount(16); setBitOffset(32)
      setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC); setFilterAction(FILTER_ACTION.FILTER_ACTION_DEFAULT)
    })
    r.Config.Antennas.setSingulationControl(1, r.Config.Antennas.getSingulationControl(1).apply { session = SESSION.SESSION_S1 })
    val isolate = r.Actions.TagIsolate
    isolate.perform(app, target)
    // The whole EPC: 4 bits a hex digit.
    assertEquals(96, r.Actions.PreFilters.getPreFilter(0).bitCount)
    assertArrayEquals(arrayOf(TAG_FIELD.PEAK_RSSI), r.globalData.GetTagStorageSettings().tagFields)
    // The phone sweeps from yaw 1 to -0.95 (z turns the other way); the tag is strongest at yaw 2.8.
    var yaw = 0.0
    for (k in 0 until 40) {
      yaw = 1.0 - k * 0.05
      sled.field[target] = (-70 + 20 * cos(yaw - 2.8)).toInt()
      turn(2, -yaw)
      pass(60)
    }
    repeat(12) { pass(100) }
    val info = isolate.tagIsolateInfo
    assertEquals(target, info.tagData.tagID)
    // The last reads are at -86 dBm: a notation of 100 + 2 × (-86 + 40).
    assertEquals(8f, info.notation, 3f)
    // 2.8 - 15° - (-0.95) is past π, so it is folded back by 2π.
    assertEquals(2.8 - PI / 12 + 0.95 - 2 * PI, info.direction[0].toDouble(), 0.1)
    assertEquals(0f, info.direction[1], 0.1f)
    isolate.setTarget("E28011700000020A1B2C3D02")
    assertEquals("E28011700000020A1B2C3D02", r.Actions.PreFilters.getPreFilter(0).tagPattern)
    isolate.stop()
    assertFalse(isolate.isTagIsolatePerforming)
    assertNull(isolate.tagIsolateInfo)
    // The update and calculation threads end.
    Thread.getAllStackTraces().keys.filter { it.name == "TagIsolateThread" || it.name.startsWith("DirectionTracker") }
      .forEach { it.join(1000); assertFalse(it.isAlive) }
    // A second stop finds nothing left to restore.
    isolate.stop()
    assertEquals("3008", r.Actions.PreFilters.getPreFilter(0).tagPattern)
    assertEquals(1, r.Actions.PreFilters.length())
    assertEquals(SESSION.SESSION_S1, r.Config.Antennas.getSingulationControl(1).session)
    assertEquals(0, r.globalData.GetTagStorageSettings().tagFields.size)
  }

  @Test
  fun `RotationManager turns a sensor event into yaw, pitch and roll, flipping past a quarter roll`() {
    val rotation = RotationManager(app).apply { register() }
    turn(2, -0.5)
    assertEquals(0.5f, rotation.rotation.yaw, 1e-5f)
    turn(1, 2.0)
    assertArrayEquals(doubleArrayOf(PI, 2.0, PI), rotation.rotation.angles, 1e-5)
  }

  @Test
  fun `DirectionTracker gives the direction relative to the phone, folded into range`() {
    Regression.loadLib()
    val tracker = DirectionTracker(app).apply { register() }
    DirectionTracker::class.java.getDeclaredField("direction").apply { isAccessible = true }.set(tracker, floatArrayOf(0.2f, 1f))
    turn(0, 1.0)
    // Pitch reads -1, so phi is 1 - (-1) = 2, past π/2, and is folded by π.
    assertArrayEquals(floatArrayOf((0.2 - PI / 12).toFloat(), (2 - PI).toFloat()), tracker.direction, 1e-5f)
    tracker.unregister()
    // Registered again, it takes samples again.
    tracker.register()
    tracker.addRssiEntry(-50f)
    tracker.purge()
    tracker.unregister()
  }

  @Test
  fun `NotationTracker scores reads with the newest weighing most, from scratch after a purge`() {
    val strong = NotationTracker().apply { addRssi(-40) }
    assertEquals(100f, strong.notation, 1e-3f)
    val mixed = NotationTracker().apply { addRssi(-100); addRssi(-40) }
    // Six entries of -20 at or below the first split (-1), one of 100 above: 0.4 × -20 + 0.6 × 100.
    assertEquals(52f, mixed.notation, 1e-3f)
    // No read since: the three oldest entries become 0, and join the -20s at or below the last score, 52.
    assertEquals(56.83f, mixed.notation, 0.01f)
    // Purged, it scores 0 until the next read, which fills the list again.
    strong.purge()
    assertEquals(0f, strong.notation, 0f)
    strong.addRssi(-50)
    assertEquals(80f, strong.notation, 1e-3f)
  }
}
