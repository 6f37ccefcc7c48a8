/*
 * Tests the UhfRfid module under Robolectric by setting up a MainActivity, taking the module
 * registry from its delegate and calling functions by name. Listeners record tag reads into a
 * blocking queue, so a test can wait for them, and record connection changes and errors into an
 * ordered list. A simulated sled holds two tags, and each test pairs it before connecting.
 */
package expo.modules.uhfrfid

import com.daltanix.yonetim.MainActivity
import com.zebra.rfid.sled.Rfd40Sled
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class UhfRfidModuleTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val registry = (controller.get().reactActivityDelegate as ReactActivityDelegateWrapper).appContext.registry
  /**
   * Each onTagsRead event becomes one set of "epc rssi" strings, so a test waits for a whole batch
   * and the order of tags inside it does not matter.
   */
  private val reads = LinkedBlockingQueue<Set<String>>()
  private val events = mutableListOf<String>()
  private val first = "E28011700000020A1B2C3D01"
  private val second = "E28011700000020A1B2C3D02"
  /**
   * The first tag at -45 is stronger than the second at -60, and the writeEpc test relies on that.
   */
  private val sled = Rfd40Sled("RFD40 Sled").tag(first, -45).tag(second, -60)

  init {
    // PAIRED is shared by every sled, so clearing it keeps sleds paired in earlier tests from
    // being found by connect.
    Rfd40Sled.PAIRED.clear()
    @Suppress("UNCHECKED_CAST")
    registry.addListener("UhfRfid", "onTagsRead") { body ->
      reads += (body!!["tags"] as List<Map<String, Any>>).map { "${it["epc"]} ${it["rssi"]}" }.toSet()
    }
    registry.addListener("UhfRfid", "onConnectionChange") { events += "connected=${it!!["connected"]}" }
    registry.addListener("UhfRfid", "onError") { events += "error=${it!!["code"]}" }
  }

  private fun call(function: String, vararg args: Any?) = registry.call("UhfRfid", function, *args)

  /** True when no reads arrive once the ones on their way are in. */
  private fun readsStopped(): Boolean {
    // The sleep lets reads already on their way arrive, and clear drops them. Any read within the
    // next 200 ms then means inventory is still running.
    Thread.sleep(100)
    reads.clear()
    return reads.poll(200, MILLISECONDS) == null
  }

  @Test
  fun `connect rejects NO_READER with none paired and prefers the RFD40 among several`() {
    // No sled is paired yet, so connect settles with NO_READER and sends the onError that is the
    // first entry in events.
    assertEquals("NO_READER", call("connect").code)
    val other = Rfd40Sled("Other sled").pair()
    sled.pair()
    assertEquals(true, call("connect").value)
    assertNotNull(sled.link)
    // Both sleds are paired, but only the RFD40 gets a link.
    assertNull(other.link)
    assertEquals(listOf("error=NO_READER", "connected=true"), events)
  }

  @Test
  fun `inventory sends the tags in the field as onTagsRead events until stopped`() {
    sled.pair()
    assertEquals("NOT_CONNECTED", call("startInventory").code)
    call("connect")
    call("startInventory")
    assertEquals(setOf("$first -45", "$second -60"), reads.poll(2, SECONDS))
    call("stopInventory")
    assertEquals(true, readsStopped())
  }

  @Test
  fun `the trigger starts and stops inventory, and a dropped sled is reported`() {
    sled.pair()
    call("connect")
    sled.press()
    assertEquals(setOf("$first -45", "$second -60"), reads.poll(2, SECONDS))
    sled.release()
    assertEquals(true, readsStopped())
    sled.drop()
    assertEquals(listOf("connected=true", "connected=false"), events)
    assertEquals("NOT_CONNECTED", call("startInventory").code)
  }

  @Test
  fun `writeEpc writes the new EPC into the strongest tag, NO_TAG with none in the field`() {
    sled.field.clear()
    sled.pair()
    call("connect")
    // The field was cleared above, so there is no tag to write.
    assertEquals("NO_TAG", call("writeEpc", "300833B2DDD9014000000001").code)
    sled.tag(first, -45).tag(second, -60)
    assertEquals(mapOf("success" to true, "epc" to "300833B2DDD9014000000001"), call("writeEpc", "300833B2DDD9014000000001").value)
    // The -45 tag now carries the new EPC, and the -60 tag is unchanged.
    assertEquals(mapOf("300833B2DDD9014000000001" to -45, second to -60), sled.field)
  }

  @Test
  fun `setPower sets antenna 1 to the nearest power, the lower of two as near`() {
    sled.powerTable = intArrayOf(100, 160, 180, 300)
    sled.pair()
    call("connect")
    assertEquals(3, sled.powerIndex)
    // The table is in tenths of a dBm, so 17.0 is 170. Both 160 and 180 are 10 away, and the lower
    // one, index 1, wins. For 25.0, 300 is 50 away and 180 is 70 away, giving index 3.
    call("setPower", 17.0)
    assertEquals(1, sled.powerIndex)
    call("setPower", 25.0)
    assertEquals(3, sled.powerIndex)
  }

  @Test
  fun `disconnect and the activity's destruction release the sled`() {
    sled.pair()
    call("connect")
    assertEquals(true, call("disconnect").settled)
    assertNull(sled.link)
    call("connect")
    // Destroying the activity clears the link without a call to disconnect.
    controller.pause().stop().destroy()
    assertNull(sled.link)
  }
}
