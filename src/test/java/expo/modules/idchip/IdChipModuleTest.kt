/*
 * Drives the IdChip Expo module end to end. Before each test, MainActivity is set up, the module
 * registry is found through the React delegate wrapper, onChipStatus events are recorded as stage
 * and attempt pairs, and the phone gets an enabled NFC adapter. A read starts through
 * registry.call. A simulated PassportChip tag is then dispatched to the adapter and the main
 * looper idled until the promise settles with a result map. Tests cover returned data and its
 * Active Authentication signature, refused access, lost tags and retries, timeouts, busy and
 * cancelled reads, request checks, NFC state, FLAG_SECURE and the harness calls.
 */
package expo.modules.idchip

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.WindowManager
import com.daltanix.yonetim.MainActivity
import com.daltanix.yonetim.nfc.PassportChip
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.JsPromise
import expo.modules.kotlin.ModuleRegistry
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.Signature
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/** The IdChip jobs from MainActivity's start, with a simulated chip tapped on the phone. */
@RunWith(RobolectricTestRunner::class)
class IdChipModuleTest {
  /**
   * Built but not set up here; start() sets it up before each test, so the activity exists when
   * the registry and adapter are taken from it.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java)
  private lateinit var registry: ModuleRegistry
  private lateinit var nfc: ShadowNfcAdapter
  private val events = mutableListOf<Pair<Any?, Any?>>()
  /**
   * An 8 by 8 JPEG used as the chip's face; the photo test expects exactly these bytes back.
   */
  private val face = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
  /**
   * Lazy, so it is built on first use; its number and dates match read()'s defaults (1980-01-02
   * and 2030-12-31 give 800102 and 301231), so access succeeds unless a test changes them.
   */
  private val chip by lazy { PassportChip("U12345678", "800102", "301231", face) }
  private val challenge = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)

  @Before
  fun start() {
    controller.setup()
    registry = (controller.get().reactActivityDelegate as ReactActivityDelegateWrapper).appContext.registry
    // Each onChipStatus payload is reduced to its stage and attempt, so tests compare the sequence
    // of stages.
    registry.addListener("IdChip", "onChipStatus") { events += it!!["stage"] to it["attempt"] }
    shadowOf(controller.get().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    nfc = shadowOf(NfcAdapter.getDefaultAdapter(controller.get()))
    nfc.setEnabled(true)
  }

  /**
   * Idling after the call lets the module enter reader mode, or settle a request it refuses at
   * once, before the test goes on.
   */
  private fun read(documentNumber: String = "U12345678", challenge: String = Base64.getEncoder().encodeToString(this.challenge), readDg2: Boolean = true, timeoutMs: Double = 30000.0) =
    registry.call(
      "IdChip", "readChip",
      mapOf("documentNumber" to documentNumber, "birthDate" to "1980-01-02", "expiryDate" to "2030-12-31", "challenge" to challenge, "readDg2" to readDg2, "timeoutMs" to timeoutMs),
    ).also { idle() }

  @Suppress("UNCHECKED_CAST")
  private fun tap(read: JsPromise, tapped: PassportChip = chip): Map<String, Any?> {
    nfc.dispatchTagDiscovered(tapped.tag)
    idle()
    return read.value as Map<String, Any?>
  }

  @Suppress("UNCHECKED_CAST")
  private fun diagnostics(result: Any?) = (result as Map<String, Any?>)["diagnostics"] as Map<String, Any?>

  /**
   * idleFor advances the main looper's clock, so delays posted there run without real waiting.
   */
  private fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

  private fun bytes(value: Any?) = Base64.getDecoder().decode(value as String)

  /**
   * The signature must verify over the returned challenge with the public key from the returned
   * DG15, using SHA-1 with ISO 9796-2 from BouncyCastle.
   */
  private fun assertSigned(result: Map<String, Any?>) {
    assertEquals("Signed", result["aaStatus"])
    val key = DG15File(bytes(result["dg15"]).inputStream()).publicKey
    val signature = Signature.getInstance("SHA1withRSA/ISO9796-2", BouncyCastleProvider())
    signature.initVerify(key)
    signature.update(bytes(result["aaChallenge"]))
    assertTrue(signature.verify(bytes(result["aaSignature"])))
  }

  @Test
  fun readChipReadsTheTappedChipAndItsPhotoComesBack() {
    val read = read()
    // Reader mode is on while waiting for a card and off once the read settles.
    assertTrue(nfc.isInReaderMode)
    val result = tap(read)
    assertFalse(nfc.isInReaderMode)
    // Attempt 0 is the wait before any tag and attempt 1 the first read.
    assertEquals(listOf("waitingForCard" to 0, "reading" to 1), events)
    assertEquals("Bac", result["accessProtocol"])
    assertNull(result["clientFailure"])
    val mrz = DG1File(bytes(result["dg1"]).inputStream()).mrzInfo
    assertEquals(listOf("U12345678", "800102", "301231"), listOf(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry))
    assertArrayEquals(chip.files[PassportService.EF_SOD], bytes(result["sod"]))
    // The server challenge is used as the AA challenge unchanged.
    assertArrayEquals(challenge, bytes(result["aaChallenge"]))
    assertSigned(result)
    val dg2 = bytes(result["dg2"])
    // dg2Digest is the SHA-256 of exactly the returned dg2 bytes.
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(dg2), bytes(result["dg2Digest"]))
    assertEquals("SHA-256", result["dg2HashAlgorithm"])
    assertTrue((result["timings"] as Map<*, *>).keys.containsAll(listOf("accessMs", "dg1Ms", "aaMs", "dg2Ms", "attemptMs", "operationMs")))
    assertEquals(listOf(1, emptyList<String>()), diagnostics(result).let { listOf(it["attempts"], it["attemptFailures"]) })
    // extractChipPhoto takes the dg2 string as it came back and yields the embedded JPEG.
    val photo = registry.call("IdChip", "extractChipPhoto", result["dg2"]).value as Map<*, *>
    assertEquals("Jpeg", photo["status"])
    assertArrayEquals(face, bytes(photo["jpeg"]))
  }

  @Test
  fun dg2IsReadOnlyWhenAsked() {
    val result = tap(read(readDg2 = false))
    assertSigned(result)
    assertNull(result["dg2"])
    assertNull(result["dg2Digest"])
  }

  @Test
  fun aRefusedAccessEndsTheReadAtOnce() {
    // One digit off in the document number gives another key, so access fails with 6300 on the
    // first attempt.
    val wrongKey = tap(read(documentNumber = "U12345679"))
    assertEquals("BacWrongKey", wrongKey["clientFailure"])
    assertEquals(listOf("access", "6300", 1), diagnostics(wrongKey).let { listOf(it["failureStage"], it["failureSw"], it["attempts"]) })
    // A chip that offers only 1024-bit PACE is refused rather than read over BAC.
    val weak = CardAccessFile(listOf(PACEInfo(PACEInfo.ID_PACE_DH_GM_AES_CBC_CMAC_128, 2, PACEInfo.PARAM_ID_GFP_1024_160))).encoded
    val paceOnly = tap(read(), PassportChip("U12345678", "800102", "301231", face, weak))
    assertEquals("PaceUnsupportedByReader", paceOnly["clientFailure"])
    assertEquals(true, diagnostics(paceOnly)["paceListed"])
    // Neither refusal is retried: no retrying stage reached the listener in either read.
    assertFalse(events.any { it.first == "retrying" })
  }

  @Test
  fun aLostTagIsRetriedOnTheNextTapAndOtherwiseReportedWhenTheWaitEnds() {
    chip.inField = false
    val lost = read(timeoutMs = 5000.0)
    // The chip is out of the field, so this tap fails as a lost tag and the module waits for
    // another tap instead of settling.
    nfc.dispatchTagDiscovered(chip.tag)
    assertFalse(lost.settled)
    idle(Duration.ofMillis(5000))
    assertEquals("TagLost", (lost.value as Map<*, *>)["clientFailure"])
    // The lost tag shows as a retry of attempt 1, then a wait for a new tap until the 5000 ms run
    // out.
    assertEquals(listOf("waitingForCard" to 0, "reading" to 1, "retrying" to 1, "waitingForCardRetry" to 1), events)
    val retried = read()
    nfc.dispatchTagDiscovered(chip.tag)
    // The first tap of this read is lost again; back in the field, the second tap succeeds, so
    // diagnostics count two attempts with one TagLost.
    chip.inField = true
    val result = tap(retried)
    assertSigned(result)
    assertEquals(listOf(2, listOf("TagLost")), diagnostics(result).let { listOf(it["attempts"], it["attemptFailures"]) })
  }

  @Test
  fun theWaitForACardTimesOutOnTheClockAfterAtLeastFiveSeconds() {
    val read = read(timeoutMs = 1000.0)
    // The 1000 ms request still waits 5000 ms: unsettled at 4999, Timeout at 5000.
    idle(Duration.ofMillis(4999))
    assertFalse(read.settled)
    idle(Duration.ofMillis(1))
    assertEquals("Timeout", (read.value as Map<*, *>)["clientFailure"])
    assertFalse(nfc.isInReaderMode)
  }

  @Test
  fun aSecondReadIsBusyAndCancelReadSettlesTheFirst() {
    val first = read()
    // A read started while one is pending fails at once with Busy; the first stays open until
    // cancelRead settles it.
    assertEquals("Busy", (read().value as Map<*, *>)["clientFailure"])
    assertTrue(registry.call("IdChip", "cancelRead").settled)
    assertEquals("Cancelled", (first.value as Map<*, *>)["clientFailure"])
  }

  @Test
  fun invalidMrzFieldsOrChallengesAreRefused() {
    // The server's challenge is required: a missing one is refused like a malformed one.
    for (request in listOf(read(documentNumber = "U1234567890123456789012"), read(challenge = "AQID"), read(challenge = ""))) {
      // The 23-character number, the three-byte challenge and the empty one all settle with
      // InvalidRequest.
      assertEquals("InvalidRequest", (request.value as Map<*, *>)["clientFailure"])
    }
  }

  @Test
  fun getNfcStateAndReadChipFollowThePhonesNfc() {
    assertEquals("enabled", registry.call("IdChip", "getNfcState").value)
    // A disabled adapter reads as disabled and fails a read with NfcDisabled; with no hardware it
    // reads as unsupported and fails with NfcUnavailable.
    nfc.setEnabled(false)
    assertEquals("disabled", registry.call("IdChip", "getNfcState").value)
    assertEquals("NfcDisabled", (read().value as Map<*, *>)["clientFailure"])
    ShadowNfcAdapter.setNfcHardwareExists(false)
    assertEquals("unsupported", registry.call("IdChip", "getNfcState").value)
    assertEquals("NfcUnavailable", (read().value as Map<*, *>)["clientFailure"])
  }

  @Test
  fun setScreenSecureSetsAndClearsFlagSecure() {
    val window = controller.get().window
    registry.call("IdChip", "setScreenSecure", true)
    // The flag is checked only after idling, as the window change is expected to arrive through
    // the main looper.
    idle()
    assertEquals(WindowManager.LayoutParams.FLAG_SECURE, window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    registry.call("IdChip", "setScreenSecure", false)
    idle()
    assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
  }

  @Test
  fun theHarnessIsOffInThisBuild() {
    // The harness is off: both harness calls return only available false, whatever arguments they
    // get.
    assertEquals(false, registry.call("IdChip", "isHarnessBuild").value)
    assertEquals(mapOf("available" to false), registry.call("IdChip", "inspectDg2ForHarness", "", "").value)
    assertEquals(mapOf("available" to false), registry.call("IdChip", "verifyActiveAuthForHarness", "", "", "", null).value)
  }
}
