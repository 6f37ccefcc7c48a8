/*
 * Tests the idchip rules that need no card. They cover AccessPolicy's choice and ranking of PACE
 * parameters and its failure classes, ChipAccessKey's MRZ normalisation, ChallengeInput parsing,
 * ChipReader.readOnce against a scripted ChipPort, and ChipPhoto's JPEG and digest checks.
 * FakePort serves files from a PassportChip, records each call's name so the read order can be
 * asserted, and throws any ChipIoException mapped to that name. The clock given to ChipReader
 * returns a value 2,000,000 higher on each reading, which the stage timings report as 2 ms.
 */
package expo.modules.idchip

import com.daltanix.yonetim.nfc.PassportChip
import expo.modules.idchip.ChipIoException.Kind.PROTOCOL
import expo.modules.idchip.ChipIoException.Kind.STATUS_WORD
import expo.modules.idchip.ChipIoException.Kind.TRANSPORT
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.PublicKey
import java.security.SecureRandom
import javax.imageio.ImageIO
import org.jmrtd.BACKey
import org.jmrtd.PassportService.EF_CARD_ACCESS
import org.jmrtd.PassportService.EF_DG1
import org.jmrtd.PassportService.EF_DG15
import org.jmrtd.PassportService.EF_DG2
import org.jmrtd.PassportService.EF_SOD
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The idchip rules that need no card: access policy, MRZ key, challenge, reader and photo. */
@RunWith(RobolectricTestRunner::class)
class IdChipRulesTest {
    private val face = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    private val chip by lazy { PassportChip("U12345678", "800102", "301231", face) }
    /**
     * The BAC key from the same number and dates the chip was built with.
     */
    private val key = BACKey("U12345678", "800102", "301231")

    /**
     * PACE infos that differ in key agreement, field size, AES key length and mapping (GM, IM,
     * CAM), used to check the ranking.
     */
    private val dh1024 = PACEInfo(PACEInfo.ID_PACE_DH_GM_AES_CBC_CMAC_128, 2, PACEInfo.PARAM_ID_GFP_1024_160)
    private val dh2048 = PACEInfo(PACEInfo.ID_PACE_DH_GM_AES_CBC_CMAC_256, 2, PACEInfo.PARAM_ID_GFP_2048_256)
    private val ec224 = PACEInfo(PACEInfo.ID_PACE_ECDH_GM_AES_CBC_CMAC_256, 2, PACEInfo.PARAM_ID_ECP_NIST_P224_R1)
    private val ec256Im = PACEInfo(PACEInfo.ID_PACE_ECDH_IM_AES_CBC_CMAC_128, 2, PACEInfo.PARAM_ID_ECP_BRAINPOOL_P256_R1)
    private val ec256Gm = PACEInfo(PACEInfo.ID_PACE_ECDH_GM_AES_CBC_CMAC_128, 2, PACEInfo.PARAM_ID_ECP_NIST_P256_R1)
    private val ec256GmAes256 = PACEInfo(PACEInfo.ID_PACE_ECDH_GM_AES_CBC_CMAC_256, 2, PACEInfo.PARAM_ID_ECP_NIST_P256_R1)
    private val ec384Cam = PACEInfo(PACEInfo.ID_PACE_ECDH_CAM_AES_CBC_CMAC_128, 2, PACEInfo.PARAM_ID_ECP_BRAINPOOL_P384_R1)

    /** A port over [files] that records its calls and throws the failure given for a call. */
    private class FakePort(val files: Map<Short, ByteArray>, val failures: Map<String, ChipIoException> = emptyMap()) : ChipPort {
        // Port calls in order; file reads are named by their file id in four hex digits.
        val calls = mutableListOf<String>()

        // Records the call, then throws the failure mapped to its name, if any, before answering.
        private fun <T> call(name: String, answer: () -> T): T {
            calls += name
            failures[name]?.let { throw it }
            return answer()
        }

        // Without EF_CARD_ACCESS the port throws a STATUS_WORD failure with "not found"; the
        // reader then goes on with BAC and the reason NoPaceInfo.
        override fun readCardAccess() = call("cardAccess") { files[EF_CARD_ACCESS] ?: throw ChipIoException(STATUS_WORD, 0x6A82, "not found") }

        override fun doPace(key: BACKey, info: PACEInfo) = call("pace") {}

        override fun doBac(key: BACKey) = call("bac") {}

        // getValue throws for a file the map lacks.
        override fun readFile(fid: Short) = call("%04X".format(fid)) { files.getValue(fid) }

        // Returns the challenge reversed as the signature, so a test can see it came through the
        // port.
        override fun internalAuthenticate(publicKey: PublicKey, digestAlgorithm: String, signatureAlgorithm: String, challenge: ByteArray) =
            call("aa $digestAlgorithm $signatureAlgorithm") { challenge.reversedArray() }
    }

    /**
     * One attempt with a fresh ChipReader and a clock from 0; pinned, when given, supplies PACE
     * infos in place of those from EF_CARD_ACCESS.
     */
    private fun read(port: ChipPort, readDg2: Boolean = true, pinned: List<PACEInfo>? = null): AttemptResult {
        var now = 0L
        return ChipReader(SecureRandom(), { now.also { now += 2_000_000 } }).readOnce(port, key, readDg2, pinned, byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8))
    }

    private fun failure(kind: ChipIoException.Kind, sw: Int = -1) = ChipIoException(kind, sw, "failure")

    /**
     * Failure, stage and status word of a result expected to be a Failure.
     */
    private fun failed(result: AttemptResult) = (result as AttemptResult.Failure).let { listOf(it.failure, it.stage, it.sw) }

    @Test
    fun accessPolicyTakesTheStrongestUsablePaceAndBacOnlyWhenNoneIsListed() {
        // With nothing in either list, or a null second list, the decision is BAC.
        assertEquals(AccessDecision.Bac, AccessPolicy.decide(emptyList(), null))
        assertEquals(AccessDecision.Bac, AccessPolicy.decide(emptyList(), emptyList()))
        assertEquals(AccessDecision.Pace(ec256Gm, AccessProtocol.PACE_GM), AccessPolicy.decide(emptyList(), listOf(ec256Gm)))
        // The first list wins whenever it is non-empty, even over the stronger ec256Gm in the
        // second.
        assertEquals(AccessDecision.Pace(dh2048, AccessProtocol.PACE_GM), AccessPolicy.decide(listOf(dh2048), listOf(ec256Gm)))
        // Listed PACE that is all too weak gives PaceUnsupported rather than falling back to BAC.
        assertEquals(AccessDecision.PaceUnsupported, AccessPolicy.decide(listOf(dh1024, ec224), null))
        // EC over MODP, then field bits, then cipher, then mapping.
        assertSame(ec256Gm, AccessPolicy.selectStrongest(listOf(dh2048, ec256Im, ec256Gm)))
        assertSame(ec256GmAes256, AccessPolicy.selectStrongest(listOf(ec256Gm, ec256GmAes256, ec256Im)))
        assertSame(ec384Cam, AccessPolicy.selectStrongest(listOf(ec256GmAes256, ec384Cam)))
        assertEquals(listOf(AccessProtocol.PACE_IM, AccessProtocol.PACE_CAM), listOf(ec256Im, ec384Cam).map(AccessPolicy::protocolOf))
    }

    @Test
    fun accessFailuresAreWrongKeysOnlyForTheirStatusWords() {
        // Each of these three status words is a wrong key, PACE or BAC according to the first
        // argument.
        for (sw in listOf(0x6300, 0x6982, 0x63C2)) {
            assertEquals(ClientFailure.PACE_WRONG_KEY, AccessPolicy.classifyAccessFailure(true, failure(STATUS_WORD, sw)))
            assertEquals(ClientFailure.BAC_WRONG_KEY, AccessPolicy.classifyAccessFailure(false, failure(STATUS_WORD, sw)))
        }
        // A transport failure is a lost tag even when it carries a wrong-key status word, and
        // other status words are card errors.
        assertEquals(ClientFailure.TAG_LOST, AccessPolicy.classifyAccessFailure(false, failure(TRANSPORT, 0x6300)))
        assertEquals(ClientFailure.CARD_ERROR, AccessPolicy.classifyAccessFailure(true, failure(STATUS_WORD, 0x6985)))
        // Protocol failures are crypto errors under PACE but card errors under BAC.
        assertEquals(ClientFailure.PACE_CRYPTO_ERROR, AccessPolicy.classifyAccessFailure(true, failure(PROTOCOL)))
        assertEquals(ClientFailure.CARD_ERROR, AccessPolicy.classifyAccessFailure(false, failure(PROTOCOL)))
        // After access, only transport failures differ: everything else is a card error.
        assertEquals(
            listOf(ClientFailure.TAG_LOST, ClientFailure.CARD_ERROR, ClientFailure.CARD_ERROR),
            listOf(TRANSPORT, STATUS_WORD, PROTOCOL).map { AccessPolicy.classifyReadFailure(failure(it, 0x6982)) },
        )
    }

    @Test
    fun chipAccessKeyNormalisesTheDocumentNumberAndRefusesWhatAnMrzCannotHold() {
        // The number is trimmed, upper-cased and padded with < to nine characters; the dates lose
        // their separators and century.
        val normalised = ChipAccessKey.from(" ab12<< ", "1974-08-12", " 2031-02-28")!!
        assertEquals(listOf("AB12<<<<<", "740812", "310228"), listOf(normalised.documentNumber, normalised.dateOfBirth, normalised.dateOfExpiry))
        // Refused: 21 characters, a '-' the MRZ cannot hold, fillers only, February 30 and a
        // missing expiry.
        assertNull(ChipAccessKey.from("A".repeat(21), "1974-08-12", "2031-02-28"))
        assertNull(ChipAccessKey.from("AB-12", "1974-08-12", "2031-02-28"))
        assertNull(ChipAccessKey.from("<<", "1974-08-12", "2031-02-28"))
        assertNull(ChipAccessKey.from("AB12", "2023-02-30", "2031-02-28"))
        assertNull(ChipAccessKey.from("AB12", "1974-08-12", null))
    }

    @Test
    fun challengeInputIsEightBase64BytesOrLocalOnlyWhenAllowed() {
        // A blank value is Local only when the second argument allows it; null without that is
        // Invalid.
        assertSame(ChallengeInput.Local, ChallengeInput.parse(" ", true))
        assertSame(ChallengeInput.Invalid, ChallengeInput.parse(null, false))
        // Surrounding spaces are trimmed before decoding.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8), (ChallengeInput.parse(" AQIDBAUGBwg= ", false) as ChallengeInput.Server).bytes)
        // Seven bytes, nine bytes, an inner space and non-Base64 text are all Invalid, even with
        // local allowed.
        for (bad in listOf("AQIDBAUGBw==", "AQIDBAUGBwgJ", "AQID BAUGBwg=", "not base64!")) {
            assertSame(ChallengeInput.Invalid, ChallengeInput.parse(bad, true))
        }
    }

    @Test
    fun chipReaderReadsInOrderTimesEachStageAndGoesOnWithoutCardAccess() {
        val port = FakePort(chip.files)
        val result = read(port) as AttemptResult.Success
        // With the default chip the order is card access, BAC, files 0101, 011D and 010F, AA with
        // SHA-1 and RSA ISO 9796-2, and 0102 last.
        assertEquals(listOf("cardAccess", "bac", "0101", "011D", "010F", "aa SHA-1 SHA1WithRSA/ISO9796-2", "0102"), port.calls)
        // Every stage but DG11 and DG14 is timed, each at 2 ms from the stepping clock.
        assertEquals(Stage.entries.filter { it != Stage.DG11 && it != Stage.DG14 }.associateWith { 2L }, result.timingsMs)
        // No EF_CARD_ACCESS, so BAC is used with NoPaceInfo as the reason, and the reversed
        // challenge comes back as a SIGNED AA.
        assertEquals(listOf(AccessProtocol.BAC, "NoPaceInfo", AaStatus.SIGNED), listOf(result.protocol, result.fallbackReason, result.data.aaStatus))
        assertArrayEquals(byteArrayOf(8, 7, 6, 5, 4, 3, 2, 1), result.data.aaSignature)
        assertArrayEquals(chip.files[EF_DG2], result.data.dg2)
    }

    @Test
    fun chipReaderUsesTheListedOrPinnedPaceAndKeepsItsListOnFailure() {
        val cardAccess = CardAccessFile(listOf(ec256Gm)).encoded
        // A listed ec256Gm gives PACE GM with no fallback reason.
        val pace = read(FakePort(chip.files + (EF_CARD_ACCESS to cardAccess))) as AttemptResult.Success
        assertEquals(listOf(AccessProtocol.PACE_GM, null, 12), listOf(pace.protocol, pace.fallbackReason, pace.paceParameterId))
        // The pinned list drives PACE although this chip lists none; the failure keeps the
        // attempted protocol and the PACE list seen.
        val wrongKey = read(FakePort(chip.files, mapOf("pace" to failure(STATUS_WORD, 0x63C1))), pinned = listOf(ec256Gm))
        assertEquals(listOf(ClientFailure.PACE_WRONG_KEY, Stage.ACCESS, 0x63C1), failed(wrongKey))
        assertEquals(listOf(AccessProtocol.PACE_GM, listOf(ec256Gm)), (wrongKey as AttemptResult.Failure).let { listOf(it.attemptedProtocol, it.paceSeen) })
        assertEquals(listOf(ClientFailure.BAC_WRONG_KEY, Stage.ACCESS, 0x6300), failed(read(FakePort(chip.files, mapOf("bac" to failure(STATUS_WORD, 0x6300))))))
    }

    @Test
    fun chipReaderClassifiesFailuresByStage() {
        val files = chip.files
        // In card access, transport is a lost tag, a status word other than not-found is a card
        // error, and undecodable bytes are malformed data.
        assertEquals(listOf(ClientFailure.TAG_LOST, Stage.CARD_ACCESS, -1), failed(read(FakePort(files, mapOf("cardAccess" to failure(TRANSPORT))))))
        assertEquals(listOf(ClientFailure.CARD_ERROR, Stage.CARD_ACCESS, 0x6982), failed(read(FakePort(files, mapOf("cardAccess" to failure(STATUS_WORD, 0x6982))))))
        assertEquals(listOf(ClientFailure.MALFORMED_DATA, Stage.CARD_ACCESS, -1), failed(read(FakePort(files + (EF_CARD_ACCESS to byteArrayOf(1, 2))))))
        assertEquals(listOf(ClientFailure.CARD_ERROR, Stage.DG1, 0x6982), failed(read(FakePort(files, mapOf("0101" to failure(STATUS_WORD, 0x6982))))))
        // An undecodable SOD fails the read at the SOD stage as malformed data.
        assertEquals(listOf(ClientFailure.MALFORMED_DATA, Stage.SOD, -1), failed(read(FakePort(files + (EF_SOD to byteArrayOf(0x77, 0))))))
        val aaFailure = "aa SHA-1 SHA1WithRSA/ISO9796-2"
        // A lost tag during AA ends the attempt, unlike a card's refusal below.
        assertEquals(listOf(ClientFailure.TAG_LOST, Stage.AA, -1), failed(read(FakePort(files, mapOf(aaFailure to failure(TRANSPORT))))))
        // A chip that refuses AA is still read to the end.
        val refused = read(FakePort(files, mapOf(aaFailure to failure(STATUS_WORD, 0x6D00)))) as AttemptResult.Success
        assertEquals(AaStatus.CARD_REJECTED, refused.data.aaStatus)
        assertArrayEquals(files[EF_DG2], refused.data.dg2)
        // An undecodable DG15 still gives a successful read, with the AA key marked unreadable.
        val unreadable = read(FakePort(files + (EF_DG15 to byteArrayOf(0x70, 0)))) as AttemptResult.Success
        assertEquals(AaStatus.KEY_UNREADABLE, unreadable.data.aaStatus)
    }

    @Test
    fun chipPhotoGivesOnlyAJpegAndNoDigestWithoutAnSod() {
        val dg2 = chip.files.getValue(EF_DG2)
        // Finds the JPEG inside DG2 by matching the face bytes as Latin-1 text, where each byte is
        // one char.
        val start = String(dg2, Charsets.ISO_8859_1).indexOf(String(face, Charsets.ISO_8859_1))
        // With the JPEG's first byte zeroed, extraction reports Unsupported rather than a JPEG.
        assertSame(ChipPhoto.Extracted.Unsupported, ChipPhoto.extractJpeg(dg2.copyOf().also { it[start] = 0 }))
        // An all-zero buffer of exactly MAX_DG2_BYTES gives NoImage, and one byte more gives
        // TooLarge.
        assertSame(ChipPhoto.Extracted.NoImage, ChipPhoto.extractJpeg(ByteArray(ChipPhoto.MAX_DG2_BYTES)))
        assertSame(ChipPhoto.Extracted.TooLarge, ChipPhoto.extractJpeg(ByteArray(ChipPhoto.MAX_DG2_BYTES + 1)))
        // The second argument is DG1, not an SOD, so no digest is given.
        assertNull(ChipPhoto.digest(dg2, chip.files.getValue(EF_DG1)))
    }
}
