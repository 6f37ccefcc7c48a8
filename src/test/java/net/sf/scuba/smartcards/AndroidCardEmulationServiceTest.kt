/*
 * Tests AndroidCardEmulationService with a listener that logs each call, answers every command
 * with 01 9000 and throws on instruction FF. The single test checks the raw responses and the
 * order of listener calls across two sessions.
 */
package net.sf.scuba.smartcards

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidCardEmulationServiceTest {
  private val calls = mutableListOf<String>()

  private val listener = object : CardEmulationListener() {
    override fun process(capdu: CommandAPDU): ResponseAPDU {
      calls += "process %02X".format(capdu.ins)
      // This checks that the service turns a runtime exception from process into status 6F00
      // instead of passing it on.
      if (capdu.ins == 0xFF) throw IllegalStateException("applet failed")
      return ResponseAPDU(byteArrayOf(0x01, 0x90.toByte(), 0x00))
    }

    override fun onActivated() { calls += "activated" }

    override fun onDeactivated() { calls += "deactivated" }
  }

  private val service = object : AndroidCardEmulationService() {
    override fun getCardEmulationListener() = listener
  }

  @Test
  fun `command APDUs reach the listener, activated once a session, 6F00 on a runtime error`() {
    val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x0C)

    assertArrayEquals(byteArrayOf(0x01, 0x90.toByte(), 0x00), service.processCommandApdu(select, null))
    assertArrayEquals(byteArrayOf(0x6F, 0x00), service.processCommandApdu(byteArrayOf(0x00, 0xFF.toByte(), 0, 0), null))
    // After deactivation, the next command starts a new session, so onActivated runs again before
    // process.
    service.onDeactivated(0)
    service.processCommandApdu(select, null)

    assertEquals(
      listOf("activated", "process A4", "process FF", "deactivated", "activated", "process A4"),
      calls,
    )
  }
}
