// Stand-in for a Zebra printer on Bluetooth: it reads the bytes that the phone's RFCOMM socket
// (Robolectric's BluetoothSocket) sent to the printer with the given address, and can close the
// link from the printer's side.
package com.zebra.printer

import android.bluetooth.BluetoothManager
import android.content.Context
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BluetoothPrinter(address: String) {
  private val link = run {
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val socket = manager.adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP)
    shadowOf(socket).outputStreamSink
  }

  /** What arrived since the last call. */
  fun received(): String = ByteArray(link.available()).also { link.read(it) }.decodeToString()

  /** Closes the printer's end, so the phone's next write fails. */
  fun close() = link.close()

  companion object {
    val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }
}
