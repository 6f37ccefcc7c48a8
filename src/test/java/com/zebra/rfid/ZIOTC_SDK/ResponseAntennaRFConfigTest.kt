/*
 * Checks how Response_AntennaRFConfig.FromJson turns a reader's JSON antenna settings into
 * ANTENNA_RF_CONFIG entries keyed by antenna number. The stop condition may come as an array, with
 * entries picked by the number passed in, or as one object, which lands on antenna 1; without a
 * stop condition the map stays empty.
 */
package com.zebra.rfid.ZIOTC_SDK

import com.zebra.rfid.api3.ANTENNA_STOP_TRIGGER_TYPE
import com.zebra.rfid.api3.ENVIRONMENT_MODE
import com.zebra.rfid.api3.GPITrigger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResponseAntennaRFConfigTest {
  @Test
  fun `FromJson takes an antenna's entries of the array form, under the antenna number listed`() {
    val json = JSONObject("""{"antennaStopCondition": [{"type": "DURATION", "value": 500},
      {"type": "GPI", "value": {"signal": "LOW", "debounceTime": 20, "port": 3}}],
      "transmitPower": [270, 300], "environment": "HIGH_INTERFERENCE", "antennas": [1, 4]}""")
    // With 2, the second entry of each array is taken: the GPI stop condition, power 300 and
    // antenna 4, so antenna 1 gets no entry.
    val configs = Response_AntennaRFConfig.FromJson(json, 2).mapAntennaRfConfig
    assertEquals(setOf<Short>(4), configs.keys)
    val config = configs[4]!!
    assertEquals(ANTENNA_STOP_TRIGGER_TYPE.GPI, config.antennaStopTrigger.stopTriggerType)
    val gpi = config.antennaStopTrigger.gpiTrigger
    // The GPI value's signal, debounceTime and port map to the trigger's signal, debounce time and
    // port number.
    assertEquals(listOf(GPITrigger.GPI_SIGNAL.GPI_SIGNAL_LOW, 20, 3), listOf(gpi.gpi_signal, gpi.debounceTime, gpi.portNumber))
    assertEquals(300, config.transmitPowerIndex)
    assertEquals(ENVIRONMENT_MODE.HIGH_INTERFERENCE, config.environment_mode)
  }

  @Test
  fun `FromJson takes the single-object form as antenna 1, and nothing without a stop condition`() {
    val json = JSONObject("""{"antennaStopCondition": {"type": "INVENTORY_COUNT", "value": 3},
      "transmitPower": 150, "environment": "DEMO"}""")
    // A single object is not indexed, so the 2 passed here still yields antenna 1; INVENTORY_COUNT
    // maps to the N-attempts stop trigger, with its value as the count.
    val config = Response_AntennaRFConfig.FromJson(json, 2).mapAntennaRfConfig[1]!!
    assertEquals(ANTENNA_STOP_TRIGGER_TYPE.ANTENNA_STOP_TRIGGER_TYPE_N_ATTEMPTS, config.antennaStopTrigger.stopTriggerType)
    assertEquals(3, config.antennaStopTrigger.stopTriggerValue)
    assertEquals(150, config.transmitPowerIndex)
    assertEquals(ENVIRONMENT_MODE.DEMO, config.environment_mode)
    // Without antennaStopCondition no entry is made, even though transmitPower is present.
    assertTrue(Response_AntennaRFConfig.FromJson(JSONObject("""{"transmitPower": 150}"""), 1).mapAntennaRfConfig.isEmpty())
  }
}
