// The start's example for the ZebraPrinter module.
package com.daltanix.yonetim.example

object ZebraPrinterExample {
  fun run(example: Example) {
  }
}
