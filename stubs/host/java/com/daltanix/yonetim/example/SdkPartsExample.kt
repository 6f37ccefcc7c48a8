// The start's example for the parts that the app ships for other code to call: TagConfirm and
// TagIsolate on a simulated RFD40 sled's reader, Response_AntennaRFConfig.FromJson on a reader's
// replies, and a card that an app emulates through AndroidCardEmulationService.
package com.daltanix.yonetim.example

import android.hardware.Sensor
import android.hardware.SensorManager
import android.nfc.cardemulation.HostApduService
import android.os.SystemClock
import com.zebra.rfid.ZIOTC_SDK.Response_AntennaRFConfig
import com.zebra.rfid.api3.ENUM_TRANSPORT
import com.zebra.rfid.api3.Readers
import com.zebra.rfid.api3.RfidEventsListener
import com.zebra.rfid.api3.RfidReadEvents
import com.zebra.rfid.api3.RfidStatusEvents
import com.zebra.rfid.sled.Rfd40Sled
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.cos
import kotlin.math.sin
import net.sf.scuba.smartcards.AndroidCardEmulationService
import net.sf.scuba.smartcards.CardEmulationListener
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

object SdkPartsExample {
  fun run(example: Example) {
    tags(example)
    antennaConfigs()
    cardEmulation()
  }

  private fun tags(example: Example) {
    val app = example.activity.application
    Rfd40Sled.PAIRED.clear()
    val target = "E2801170000002000000AA01"
    val sled = Rfd40Sled("RFD40 Sled 2305").pair().tag(target, -50).tag("E2801170000002000000AA77", -55)
      .tag("E2801170000002000000BB01", -52).tag("300833B2DDD9014000000001", -40)
    val reader = Readers(app, ENUM_TRANSPORT.BLUETOOTH).GetAvailableRFIDReaderList()[0].rfidReader
    reader.connect()
    val confirmed = ConcurrentHashMap.newKeySet<String>()
    reader.Events.setTagReadEvent(true)
    reader.Events.addEventsListener(object : RfidEventsListener {
      override fun eventReadNotify(e: RfidReadEvents) = reader.Actions.getReadTags(100).forEach { confirmed += it.tagID }
      override fun eventStatusNotify(e: RfidStatusEvents) = Unit
    })
    val mask = "FFFFFFFFFFFFFFFFFFFFFF00"
    reader.Actions.TagConfirm.perform(target, mask)
    Thread.sleep(300)
    reader.Actions.TagConfirm.stop()
    println("TagConfirm($target, $mask) confirmed: ${confirmed.sorted().joinToString()}")

    // The phone's rotation-vector sensor; it turns about its z axis while the target is
    // strongest toward yaw 0.6.
    val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    val sensors = shadowOf(app.getSystemService(SensorManager::class.java)).apply { addSensor(sensor) }
    reader.Actions.TagIsolate.perform(app, target)
    for (k in 0..24) {
      val yaw = -1.2 + k * 0.1
      sled.field[target] = (-70 + 20 * cos(yaw - 0.6)).toInt()
      val event = floatArrayOf(0f, 0f, sin(-yaw / 2).toFloat(), cos(-yaw / 2).toFloat())
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, event).build())
      // The sled reads every 50 ms; the trackers' handlers run on Robolectric's clock.
      Thread.sleep(60)
      SystemClock.sleep(60)
    }
    repeat(12) {
      Thread.sleep(100)
      SystemClock.sleep(100)
    }
    val info = reader.Actions.TagIsolate.tagIsolateInfo
    println("TagIsolate($target) at yaw 1.2: notation ${info.notation}, direction ${info.direction.joinToString()} (radians, relative to the phone)")
    reader.Actions.TagIsolate.stop()
    reader.disconnect()
  }

  private fun antennaConfigs() {
    // One reply of each form: per-antenna arrays, read for the second antenna listed, and one
    // object that holds antenna 1's settings.
    val replies = mapOf<String, Short>(
      """{"antennaStopCondition": [{"type": "DURATION", "value": 500}, {"type": "GPI", "value": {"signal": "HIGH", "debounceTime": 20, "port": 3}}],
        "transmitPower": [270, 300], "environment": "HIGH_INTERFERENCE", "antennas": [1, 4]}""" to 2,
      """{"antennaStopCondition": {"type": "INVENTORY_COUNT", "value": 3}, "transmitPower": 150, "environment": "DEMO"}""" to 1,
    )
    for ((reply, antenna) in replies) {
      Response_AntennaRFConfig.FromJson(JSONObject(reply), antenna).mapAntennaRfConfig.forEach { (number, config) ->
        val stop = config.antennaStopTrigger
        val gpi = stop.gpiTrigger?.let { ", GPI port ${it.portNumber} ${it.gpi_signal} debounce ${it.debounceTime} ms" } ?: ""
        println("Response_AntennaRFConfig.FromJson(${reply.replace(Regex("\\s+"), " ")}, $antenna) -> antenna $number: " +
          "stop ${stop.stopTriggerType} ${stop.stopTriggerValue}$gpi, power index ${config.transmitPowerIndex}, environment ${config.environment_mode}")
      }
    }
  }

  private fun cardEmulation() {
    val service = Robolectric.setupService(EmulatedCard::class.java)
    val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x0C, 0x07) + EmulatedCard.AID
    val otherAid = select.copyOf().also { it[it.size - 1] = 0x02 }
    val getData = byteArrayOf(0x00, 0xCA.toByte(), 0x00, 0x5A)
    for (apdu in listOf(select, otherAid, getData)) {
      val response = ResponseAPDU(service.processCommandApdu(apdu, null))
      println("Card emulation: ${apdu.joinToString("") { "%02X".format(it) }} -> SW %04X".format(response.sw))
    }
    service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
  }

  /**
   * An app's emulated card: it answers a SELECT of its AID with 9000, another AID with 6A82, and
   * fails on any other instruction, which the service answers with 6F00.
   */
  class EmulatedCard : AndroidCardEmulationService() {
    override fun getCardEmulationListener() = object : CardEmulationListener() {
      override fun process(capdu: CommandAPDU): ResponseAPDU {
        require(capdu.ins == 0xA4) { "no such instruction" }
        return ResponseAPDU(if (capdu.data.contentEquals(AID)) byteArrayOf(0x90.toByte(), 0) else byteArrayOf(0x6A, 0x82.toByte()))
      }

      override fun onActivated() = println("  card activated")

      override fun onDeactivated() = println("  card deactivated")
    }

    companion object {
      val AID = byteArrayOf(0xA0.toByte(), 0, 0, 0x02, 0x47, 0x10, 0x01)
    }
  }
}
