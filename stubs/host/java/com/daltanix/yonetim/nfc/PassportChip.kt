// Stand-in for an ICAO 9303 passport chip, the device a phone reads over NFC. Made from MRZ data
// (document number, birth and expiry dates as YYMMDD) and a face JPEG, it holds DG1, DG2, DG15 and
// an SOD listing them, signed by a document signer key and certificate that it makes, and no
// EF.CardAccess unless one is given. It answers the APDUs a reader sends: SELECT, BAC (GET
// CHALLENGE, MUTUAL AUTHENTICATE with keys derived from its MRZ), secure messaging, READ BINARY and
// INTERNAL AUTHENTICATE (Active Authentication). A phone reaches it through the IsoDep of [tag].
package com.daltanix.yonetim.nfc

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.util.Collections
import java.util.Date
import java.util.WeakHashMap
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.imageio.ImageIO
import javax.security.auth.x500.X500Principal
import net.sf.scuba.data.Gender
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.tlv.TLVInputStream
import net.sf.scuba.tlv.TLVUtil
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.Util
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo

class PassportChip(
  documentNumber: String,
  birthDate: String,
  expiryDate: String,
  face: ByteArray,
  cardAccess: ByteArray? = null,
) {
  /** The chip's files by file id, as encoded on the chip. */
  val files: Map<Short, ByteArray>

  /** The tag that a phone's NFC adapter dispatches when the chip is tapped. */
  val tag: Tag = Tag.createMockTag(random(4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)

  /** False once the chip has left the phone's field: the link is lost. */
  @Volatile var inField = true

  private val aaKey: PrivateKey
  private val bacKeys: Pair<SecretKey, SecretKey>
  private var challenge: ByteArray? = null
  // Secure messaging session keys (encryption, MAC) and send sequence counter, after BAC.
  private var session: Pair<SecretKey, SecretKey>? = null
  private var ssc = 0L
  private var selected: ByteArray? = null

  init {
    val mrz = MRZInfo("P", "UTO", "SAMPLE", "ANNA", documentNumber, "UTO", birthDate, Gender.FEMALE, expiryDate, "")
    val dg1 = DG1File(mrz).encoded
    val image = ImageIO.read(face.inputStream())
    val faceInfo = FaceImageInfo(
      Gender.FEMALE, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0, IntArray(3), IntArray(3),
      FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
      FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, emptyArray(), image.width, image.height,
      face.inputStream(), face.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG,
    )
    val dg2 = DG2File(listOf(FaceInfo(listOf(faceInfo)))).encoded
    val aa = rsa(1024)
    aaKey = aa.private
    val dg15 = DG15File(aa.public).encoded
    val sha = MessageDigest.getInstance("SHA-256")
    val hashes = mapOf(1 to sha.digest(dg1), 2 to sha.digest(dg2), 15 to sha.digest(dg15))
    val signer = rsa(2048)
    val certificate = X509V3CertificateGenerator().run {
      setSerialNumber(BigInteger.ONE)
      setIssuerDN(X500Principal("CN=Document Signer, C=UT"))
      setSubjectDN(X500Principal("CN=Document Signer, C=UT"))
      setNotBefore(Date())
      setNotAfter(Date(System.currentTimeMillis() + 10L * 365 * 86_400_000))
      setPublicKey(signer.public)
      setSignatureAlgorithm("SHA256withRSA")
      generate(signer.private)
    }
    val sod = SODFile("SHA-256", "SHA256withRSA", hashes, signer.private, certificate).encoded
    files = mapOf(PassportService.EF_DG1 to dg1, PassportService.EF_DG2 to dg2, PassportService.EF_DG15 to dg15, PassportService.EF_SOD to sod) +
      listOfNotNull(cardAccess?.let { PassportService.EF_CARD_ACCESS to it })
    // BAC keys come from the MRZ's document number field, filled to 9 characters with '<'.
    val seed = Util.computeKeySeed(documentNumber.padEnd(9, '<'), birthDate, expiryDate, "SHA-1", true)
    bacKeys = Util.deriveKey(seed, Util.ENC_MODE) to Util.deriveKey(seed, Util.MAC_MODE)
    chips[tag] = this
  }

  /** Answers one command APDU; a plain command ends the secure messaging session. */
  @Synchronized fun transceive(bytes: ByteArray): ByteArray {
    if (!inField) throw TagLostException("Tag was lost.")
    val command = CommandAPDU(bytes)
    if (command.cla and 0x0C == 0) {
      session = null
      val (data, sw) = answer(command.ins, command.p1, command.p2, command.data, command.ne)
      return data + status(sw)
    }
    // Secure messaging: check the command's MAC, decrypt its data, then wrap the answer.
    val (encKey, macKey) = session ?: return status(0x6988)
    val body = command.data.copyOf(command.data.size - 10)
    val header = Util.pad(byteArrayOf((command.cla or 0x0C).toByte(), command.ins.toByte(), command.p1.toByte(), command.p2.toByte()), 8)
    if (!mac(macKey, counter() + header + body).contentEquals(command.data.copyOfRange(body.size + 2, body.size + 10))) {
      session = null
      return status(0x6988)
    }
    var data = ByteArray(0)
    var ne = 0
    val objects = TLVInputStream(body.inputStream())
    while (objects.available() > 0) {
      val tag = objects.readTag()
      objects.readLength()
      val value = objects.readValue()
      if (tag == 0x87) data = Util.unpad(des(Cipher.DECRYPT_MODE, encKey, value.copyOfRange(1, value.size)))
      // An odd INS (READ BINARY B1) carries its data in 85, with no padding indicator.
      if (tag == 0x85) data = Util.unpad(des(Cipher.DECRYPT_MODE, encKey, value))
      if (tag == 0x97) ne = value.fold(0) { n, b -> n shl 8 or (b.toInt() and 0xFF) }.let { if (it == 0) 256 else it }
    }
    val (answer, sw) = answer(command.ins, command.p1, command.p2, data, ne)
    if (sw != 0x9000) return status(sw)
    val do87 = if (answer.isEmpty()) ByteArray(0) else TLVUtil.wrapDO(0x87, byteArrayOf(1) + des(Cipher.ENCRYPT_MODE, encKey, Util.pad(answer, 8)))
    val reply = do87 + TLVUtil.wrapDO(0x99, status(sw))
    return reply + TLVUtil.wrapDO(0x8E, mac(macKey, counter() + reply)) + status(sw)
  }

  private fun answer(ins: Int, p1: Int, p2: Int, data: ByteArray, ne: Int): Pair<ByteArray, Int> {
    val none = ByteArray(0)
    return when (ins) {
      0xA4 -> if (p1 == 4) {
        selected = null
        none to 0x9000
      } else {
        val fid = (data[0].toInt() and 0xFF shl 8 or (data[1].toInt() and 0xFF)).toShort()
        selected = files[fid]
        // Files other than EF.CardAccess need BAC first.
        if (selected != null && session == null && fid != PassportService.EF_CARD_ACCESS) {
          selected = null
          none to 0x6982
        } else none to if (selected == null) 0x6A82 else 0x9000
      }
      0xB0 -> {
        val file = selected ?: return none to 0x6986
        val offset = p1 shl 8 or p2
        if (offset > file.size) none to 0x6B00 else file.copyOfRange(offset, minOf(file.size, offset + ne)) to 0x9000
      }
      // READ BINARY with the offset in a 54 object, for offsets past 32767: the bytes go back in a
      // 53 object, whose tag and length take 2 or 3 of the ne bytes.
      0xB1 -> {
        val file = selected ?: return none to 0x6986
        val offset = data[2].toInt() and 0xFF shl 8 or (data[3].toInt() and 0xFF)
        if (offset > file.size) none to 0x6B00
        else TLVUtil.wrapDO(0x53, file.copyOfRange(offset, minOf(file.size, offset + ne - if (ne < 130) 2 else 3))) to 0x9000
      }
      0x84 -> random(8).also { challenge = it } to 0x9000
      0x82 -> mutualAuthenticate(data)
      0x88 -> Signature.getInstance("SHA1withRSA/ISO9796-2", Util.getBouncyCastleProvider()).run {
        initSign(aaKey)
        update(data)
        sign()
      } to 0x9000
      else -> none to 0x6D00
    }
  }

  // BAC: checks the reader's cryptogram with the MRZ keys (6300 when its MAC differs, as a chip
  // does) and against the challenge given, answers its own, then starts secure messaging with keys
  // from both key halves.
  private fun mutualAuthenticate(data: ByteArray): Pair<ByteArray, Int> {
    val (encKey, macKey) = bacKeys
    val cryptogram = data.copyOf(32)
    if (data.size != 40 || !mac(macKey, cryptogram).contentEquals(data.copyOfRange(32, 40))) return ByteArray(0) to 0x6300
    val icc = challenge ?: return ByteArray(0) to 0x6985
    challenge = null
    val plain = des(Cipher.DECRYPT_MODE, encKey, cryptogram)
    if (!plain.copyOfRange(8, 16).contentEquals(icc)) return ByteArray(0) to 0x6300
    val ifd = plain.copyOf(8)
    val key = random(16)
    val reply = des(Cipher.ENCRYPT_MODE, encKey, icc + ifd + key)
    val seed = ByteArray(16) { (plain[16 + it].toInt() xor key[it].toInt()).toByte() }
    session = Util.deriveKey(seed, Util.ENC_MODE) to Util.deriveKey(seed, Util.MAC_MODE)
    ssc = ByteBuffer.wrap(icc.copyOfRange(4, 8) + ifd.copyOfRange(4, 8)).long
    return reply + mac(macKey, reply) to 0x9000
  }

  private fun counter(): ByteArray = ByteBuffer.allocate(8).putLong(++ssc).array()

  private fun status(sw: Int) = byteArrayOf((sw shr 8).toByte(), sw.toByte())

  private fun des(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
    Cipher.getInstance("DESede/CBC/NoPadding").run {
      init(mode, key, IvParameterSpec(ByteArray(8)))
      doFinal(data)
    }

  private fun mac(key: SecretKey, data: ByteArray): ByteArray =
    Mac.getInstance("ISO9797Alg3Mac", Util.getBouncyCastleProvider()).run {
      init(key)
      doFinal(Util.pad(data, 8))
    }

  companion object {
    private val chips: MutableMap<Tag, PassportChip> = Collections.synchronizedMap(WeakHashMap())

    /** The chip behind a dispatched [tag]. */
    fun of(tag: Tag): PassportChip = chips.getValue(tag)

    private fun random(size: Int) = ByteArray(size).also(SecureRandom()::nextBytes)

    private fun rsa(bits: Int): KeyPair = KeyPairGenerator.getInstance("RSA").run {
      initialize(bits)
      generateKeyPair()
    }
  }
}
