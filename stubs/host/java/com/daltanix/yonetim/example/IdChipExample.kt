// The start's example for the IdChip module: a phone with NFC on, a simulated passport chip made
// from MRZ data, read once with the right MRZ and once with a wrong one.
package com.daltanix.yonetim.example

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import com.daltanix.yonetim.nfc.PassportChip
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.jmrtd.lds.icao.DG1File
import org.robolectric.Shadows.shadowOf

object IdChipExample {
  fun run(example: Example) {
    shadowOf(example.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    val nfc = shadowOf(NfcAdapter.getDefaultAdapter(example.activity))
    nfc.setEnabled(true)
    example.call("IdChip", "getNfcState")
    val face = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 40, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    val chip = PassportChip("U12345678", "800102", "301231", face)
    for (documentNumber in listOf("U12345678", "U12345679")) {
      val request = mapOf(
        "documentNumber" to documentNumber, "birthDate" to "1980-01-02", "expiryDate" to "2030-12-31",
        "challenge" to "AQIDBAUGBwg=", "readDg2" to true, "timeoutMs" to 30000.0,
      )
      val read = example.registry.call("IdChip", "readChip", request)
      // Reader mode is turned on from the main looper; then the chip is tapped on the phone.
      shadowOf(Looper.getMainLooper()).idle()
      println("  tap the chip")
      nfc.dispatchTagDiscovered(chip.tag)
      val result = read.value as Map<*, *>
      // Base64 fields are shown by their size.
      val shown = result.mapValues { (_, v) -> if (v is String && v.length > 24) "${Base64.getDecoder().decode(v).size} bytes" else v }
      println("IdChip.readChip(${request["documentNumber"]}) -> $shown")
      val dg1 = result["dg1"] as String? ?: continue
      println("  DG1 MRZ: ${DG1File(Base64.getDecoder().decode(dg1).inputStream()).mrzInfo.toString().trim().replace("\n", " ")}")
      val photo = example.registry.call("IdChip", "extractChipPhoto", result["dg2"]).value as Map<*, *>
      println("IdChip.extractChipPhoto(DG2) -> ${photo["status"]}, same JPEG: ${Base64.getDecoder().decode(photo["jpeg"] as String).contentEquals(face)}")
    }
  }
}
