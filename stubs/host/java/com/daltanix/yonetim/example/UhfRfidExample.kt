// The start's example for the UhfRfid module: pairs a simulated RFD40 sled, puts two tags in its
// field, connects, reads by inventory, writes a new EPC into the strongest tag, reads by the
// sled's trigger, sets the power and disconnects.
package com.daltanix.yonetim.example

import com.zebra.rfid.sled.Rfd40Sled

object UhfRfidExample {
  fun run(example: Example) {
    Rfd40Sled.PAIRED.clear()
    val sled = Rfd40Sled("RFD40 Sled 2304").pair()
      .tag("E28011700000020A1B2C3D01", -48)
      .tag("E28011700000020A1B2C3D02", -63)
    example.call("UhfRfid", "connect")
    example.call("UhfRfid", "startInventory")
    Thread.sleep(80)
    example.call("UhfRfid", "writeEpc", "300833B2DDD9014000000001")
    example.call("UhfRfid", "stopInventory")
    println("Sled trigger pressed")
    sled.press()
    Thread.sleep(80)
    sled.release()
    println("Sled trigger released")
    example.call("UhfRfid", "setPower", 27.0)
    println("  sled transmits at ${sled.powerTable[sled.powerIndex] / 10.0} dBm")
    example.call("UhfRfid", "disconnect")
  }
}
