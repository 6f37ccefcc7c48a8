// The start's example for the ZebraPrinter module: prints one label over TCP to a listener on this
// machine's loopback, which stands in for the printer, and shows what it received.
package com.daltanix.yonetim.example

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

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
  }
}
