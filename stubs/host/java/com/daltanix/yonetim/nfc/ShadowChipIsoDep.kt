// Stand-in for the phone's NFC link to a tapped chip: a shadow of android.nfc.tech.IsoDep whose
// connect and transceive reach the simulated PassportChip behind the dispatched tag.
package com.daltanix.yonetim.nfc

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ShadowChipIsoDep : ShadowIsoDep() {
  private lateinit var chip: PassportChip

  @Implementation
  override fun __constructor__(tag: Tag) {
    chip = PassportChip.of(tag)
  }

  @Implementation
  override fun connect() {
    if (!chip.inField) throw TagLostException("Tag was lost.")
    super.connect()
  }

  @Implementation
  override fun transceive(data: ByteArray): ByteArray = chip.transceive(data)
}
