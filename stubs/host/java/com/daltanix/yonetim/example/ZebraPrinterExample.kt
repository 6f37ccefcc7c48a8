// The start's example for the ZebraPrinter module: prints one label over TCP to a listener on this
// machine's loopback, which stands in for the printer, then one over Bluetooth to the printer
// stand-in, and shows what each received.
package com.daltanix.yonetim.example

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import com.zebra.printer.BluetoothPrinter
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

object ZebraPrinterExample {
  fun run(example: Example) {
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
      var received = ""
      val reader = thread { printer.accept().use { received = it.getInputStream().readBytes().decodeToString() } }
      example.call("ZebraPrinter", "connectTcp", printer.inetAddress.hostAddress, printer.localPort.toDouble())
      example.call("ZebraPrinter", "isConnected")
      example.call("ZebraPrinter", "sendZpl", "^XA^FO50,50^ADN,36,20^FDYonetim^FS^XZ")
      example.call("ZebraPrinter", "disconnect")
      reader.join(5_000)
      println("  printer on port ${printer.localPort} received: $received")
    }
    example.call("ZebraPrinter", "sendZpl", "^XA^XZ")
    // A phone with Bluetooth on that lets the app connect; the printer is made (switched on) before
    // the phone connects to it.
    shadowOf(example.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf((example.activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
    val printer = BluetoothPrinter("AC:3F:A4:12:9B:E7")
    example.call("ZebraPrinter", "connectBluetooth", "ac:3f:a4:12:9b:e7")
    example.call("ZebraPrinter", "sendZpl", "^XA^FO50,50^ADN,36,20^FDYönetim Şube Çıkışı^FS^XZ")
    example.call("ZebraPrinter", "disconnect")
    println("  printer AC:3F:A4:12:9B:E7 received: ${printer.received()}")
  }
}
