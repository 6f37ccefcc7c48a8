// Stand-in for a Zebra printer on Bluetooth: it takes the bytes that the phone's RFCOMM socket
// (Robolectric's BluetoothSocket) sends to the printer with the given address as they arrive, and
// can close the link from the printer's side. A run makes it before it calls connectBluetooth, as a
// printer is switched on before a phone connects to it: it hands the socket its output stream when
// it is made, and the module takes the socket's stream when it connects.
package com.zebra.printer

import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BluetoothPrinter(address: String) {
  private val arrived = ByteArrayOutputStream()
  private val utf8 = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
  private var open = true

  init {
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val socket = manager.adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP)
    // The phone's writes land here instead of in Robolectric's 1,024-byte pipe, which would wait
    // for a reader once full.
    shadowOf(socket).setOutputStream(object : PipedOutputStream() {
      override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

      override fun write(b: ByteArray, off: Int, len: Int) = synchronized(this@BluetoothPrinter) {
        if (!open) throw IOException("Broken pipe")
        arrived.write(b, off, len)
      }
    })
  }

  /** What arrived since the last call, as whole UTF-8 text: a character cut at the end waits for its last bytes. */
  @Synchronized fun received(): String {
    val bytes = ByteBuffer.wrap(arrived.toByteArray())
    val text = CharBuffer.allocate(bytes.remaining())
    utf8.decode(bytes, text, false)
    arrived.reset()
    arrived.write(bytes.array(), bytes.position(), bytes.remaining())
    return text.flip().toString()
  }

  /** Closes the printer's end, so the phone's next write fails. */
  @Synchronized fun close() {
    open = false
  }

  companion object {
    val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }
}
