/*
 * Tests the ZebraPrinter module through the registry of a set-up MainActivity, recording
 * onConnectionChange and onError events as strings in the order they arrive. The TCP tests stand a
 * loopback server socket in for the printer. The Bluetooth tests use a simulated BluetoothPrinter
 * at a fixed address, with the permission and the adapter's state set through Robolectric shadows.
 */
package expo.modules.zebraprinter

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import com.daltanix.yonetim.MainActivity
import com.zebra.printer.BluetoothPrinter
import expo.modules.ReactActivityDelegateWrapper
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZebraPrinterModuleTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val registry = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext.registry
  private val events = mutableListOf<String>()
  private val zpl = "^XA^FO50,50^ADN,36,20^FDYönetim^FS^XZ"

  init {
    registry.addListener("ZebraPrinter", "onConnectionChange") { events += "connected=${it!!["connected"]}" }
    registry.addListener("ZebraPrinter", "onError") { events += "error=${it!!["code"]}" }
  }

  private fun call(function: String, vararg args: Any?) = registry.call("ZebraPrinter", function, *args)

  /**
   * The backlog is 1, and port 0 lets the system choose a free port, which the tests read back
   * through localPort.
   */
  private fun loopback(port: Int = 0) = ServerSocket(port, 1, InetAddress.getLoopbackAddress())

  private val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

  /** A phone with Bluetooth on that lets the app connect. */
  private fun phoneWithBluetooth() {
    shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(true)
  }

  @Test
  fun `ZPL sent over TCP reaches the listener byte for byte`() {
    loopback().use { printer ->
      assertEquals(true, call("connectTcp", printer.inetAddress.hostAddress, printer.localPort.toDouble()).value)
      printer.accept().use { peer ->
        assertEquals(true, call("isConnected").value)
        assertEquals(true, call("sendZpl", zpl).settled)
        // Disconnecting first closes the module's end, so readBytes, which reads until the stream
        // ends, can return the whole ZPL.
        call("disconnect")
        assertEquals(zpl, peer.getInputStream().readBytes().decodeToString())
      }
    }
    assertEquals(false, call("isConnected").value)
    assertEquals(listOf("connected=true", "connected=false"), events)
  }

  @Test
  fun `a port of 0 or less means 9100`() {
    loopback(9100).use { printer ->
      assertEquals(true, call("connectTcp", printer.inetAddress.hostAddress, 0.0).value)
      printer.accept().close()
    }
  }

  @Test
  fun `connect with nothing listening fails, and send before connect is refused`() {
    // The socket is closed as soon as its port is read, so nothing listens there and connect
    // fails.
    val port = loopback().use { it.localPort }
    assertEquals("TCP_CONNECT_FAILED", call("connectTcp", "localhost", port.toDouble()).code)
    assertEquals("NOT_CONNECTED", call("sendZpl", zpl).code)
    assertEquals(listOf("error=TCP_CONNECT_FAILED", "error=NOT_CONNECTED"), events)
  }

  @Test
  fun `ZPL sent over Bluetooth reaches the printer, and a link the printer closed fails the send`() {
    phoneWithBluetooth()
    val printer = BluetoothPrinter("AC:3F:A4:00:00:01")
    // The address is passed in lower case, yet it reaches the printer created with upper case.
    assertEquals(true, call("connectBluetooth", "ac:3f:a4:00:00:01").value)
    call("sendZpl", zpl)
    assertEquals(zpl, printer.received())

    printer.close()
    // The printer closed its end, so the send fails. The events list shows connected=false before
    // error=SEND_FAILED.
    assertEquals("SEND_FAILED", call("sendZpl", zpl).code)
    assertEquals(false, call("isConnected").value)
    assertEquals(listOf("connected=true", "connected=false", "error=SEND_FAILED"), events)
  }

  @Test
  fun `Bluetooth needs BLUETOOTH_CONNECT and an adapter that is on`() {
    // The permission is not granted yet, so this fails before the adapter's state is looked at.
    assertEquals("BLUETOOTH_PERMISSION", call("connectBluetooth", "AC:3F:A4:00:00:01").code)
    phoneWithBluetooth()
    shadowOf(adapter).setEnabled(false)
    assertEquals("BLUETOOTH_OFF", call("connectBluetooth", "AC:3F:A4:00:00:01").code)
  }
}
