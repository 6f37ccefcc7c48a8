/*
 * Runs one chip session through a ChipPort and returns either a successful read with all collected
 * bytes or a failure naming the stage and the reason. readOnce goes through its stages in a fixed
 * order, and any unrecoverable error returns at once through the local fail helper. That helper
 * reads the mutable protocol and paceInfos locals, so a failure reports whatever was known when it
 * happened. Every port call runs inside timed, which writes into the one shared timings map that
 * both result types carry. aaAlgorithms is called only when DG15 yields a key, and it chooses the
 * Active Authentication algorithms from that key and DG14.
 */
package expo.modules.idchip

import java.io.ByteArrayInputStream
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.ActiveAuthenticationInfo
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File

/**
 * Drives one full passport read.
 *
 * Sequence: card access → policy → PACE or BAC → DG1 → SOD → DG11/DG14/DG15 (when listed in
 * the SOD) → AA (with the DG15 key) → DG2 (optional). Nothing here touches a Tag handle and
 * nothing here is UI — it talks to a [ChipPort] and returns an [AttemptResult].
 *
 * Every stage is timed (in milliseconds) into the result's stage timings.
 */
internal class ChipReader(
    private val random: SecureRandom = SecureRandom(),
    private val nanoTime: () -> Long = System::nanoTime,
) {

    fun readOnce(
        port: ChipPort,
        key: BACKey,
        readDg2: Boolean,
        pinnedPace: List<PACEInfo>?,
        /** Fixed AA challenge; a random one is generated when null. */
        challenge: ByteArray? = null,
    ): AttemptResult {
        // A LinkedHashMap keeps the stages in the order they ran. Because timed writes in a
        // finally block, the stage that failed also has an entry.
        val timings = LinkedHashMap<Stage, Long>()
        var paceInfos: List<PACEInfo> = emptyList()
        var protocol: AccessProtocol? = null
        // The local helper captures protocol and paceInfos rather than copying them, so a failure
        // before access control reports a null protocol.
        fun fail(failure: ClientFailure, stage: Stage, sw: Int = ChipIoException.NO_SW) =
            AttemptResult.Failure(
                failure, stage, sw, protocol, timings,
                // The card's own card-access list if we got one, else the pinned list.
                paceInfos.ifEmpty { pinnedPace ?: emptyList() },
            )

        val cardAccessBytes = try {
            timed(timings, Stage.CARD_ACCESS) { port.readCardAccess() }
        } catch (e: ChipIoException) {
            // Only a file-not-found status word is tolerated, and it means the card has no
            // card-access file. paceInfos then stays empty, so the policy decides from the pinned
            // list alone. A transport error and every other status word abort the attempt.
            if (e.kind == ChipIoException.Kind.STATUS_WORD && e.sw == ChipIoException.SW_FILE_NOT_FOUND) {
                null // file not found: the card has no card-access file
            } else {
                return fail(
                    if (e.kind == ChipIoException.Kind.TRANSPORT) ClientFailure.TAG_LOST
                    else ClientFailure.CARD_ERROR,
                    Stage.CARD_ACCESS, e.sw,
                )
            }
        }
        if (cardAccessBytes != null) {
            paceInfos =
                try {
                    // Security infos other than PACE are dropped. Any parse exception ends the
                    // attempt as malformed data, even though the read itself succeeded.
                    CardAccessFile(ByteArrayInputStream(cardAccessBytes)).securityInfos
                        .filterIsInstance<PACEInfo>()
                } catch (e: Exception) {
                    return fail(ClientFailure.MALFORMED_DATA, Stage.CARD_ACCESS)
                }
        }

        val decision = AccessPolicy.decide(paceInfos, pinnedPace)
        // The when expression covers the three decisions. The PACE branch yields the key reference
        // and BAC yields null, and that value is returned later as paceParameterId.
        val paceKeyReference: Int? = when (decision) {
            AccessDecision.PaceUnsupported ->
                return fail(ClientFailure.PACE_UNSUPPORTED_BY_READER, Stage.ACCESS)
            is AccessDecision.Pace -> {
                protocol = decision.protocol
                val keyReference = decision.info.parameterId?.toInt()
                try {
                    timed(timings, Stage.ACCESS) { port.doPace(key, decision.info) }
                } catch (e: ChipIoException) {
                    return fail(
                        AccessPolicy.classifyAccessFailure(pace = true, e = e),
                        Stage.ACCESS, e.sw,
                    )
                }
                keyReference
            }
            AccessDecision.Bac -> {
                protocol = AccessProtocol.BAC
                try {
                    timed(timings, Stage.ACCESS) { port.doBac(key) }
                } catch (e: ChipIoException) {
                    return fail(
                        AccessPolicy.classifyAccessFailure(pace = false, e = e),
                        Stage.ACCESS, e.sw,
                    )
                }
                null
            }
        }

        val dg1 = try {
            timed(timings, Stage.DG1) { port.readFile(PassportService.EF_DG1) }
        } catch (e: ChipIoException) {
            return fail(AccessPolicy.classifyReadFailure(e), Stage.DG1, e.sw)
        }

        val sod = try {
            timed(timings, Stage.SOD) { port.readFile(PassportService.EF_SOD) }
        } catch (e: ChipIoException) {
            return fail(AccessPolicy.classifyReadFailure(e), Stage.SOD, e.sw)
        }
        // Which of DG11, DG14, DG15 and DG2 are read depends only on the data-group hash keys
        // listed in the SOD.
        val present: Set<Int> = try {
            SODFile(ByteArrayInputStream(sod)).dataGroupHashes.keys.toSet()
        } catch (e: Exception) {
            return fail(ClientFailure.MALFORMED_DATA, Stage.SOD)
        }

        // DG14 before the AA itself: for non-RSA keys the card's declared signature
        // algorithm picks the digest.
        var dg15: ByteArray? = null
        var dg14: ByteArray? = null
        var dg11: ByteArray? = null
        for ((dg, stage, fid) in listOf(
            Triple(11, Stage.DG11, PassportService.EF_DG11),
            Triple(14, Stage.DG14, PassportService.EF_DG14),
            Triple(15, Stage.DG15, PassportService.EF_DG15),
        )) {
            // A group that is not listed is skipped and gets no timing entry. A read error on a
            // listed group aborts the whole attempt.
            if (!present.contains(dg)) continue
            val bytes = try {
                timed(timings, stage) { port.readFile(fid) }
            } catch (e: ChipIoException) {
                return fail(AccessPolicy.classifyReadFailure(e), stage, e.sw)
            }
            when (dg) {
                15 -> dg15 = bytes
                14 -> dg14 = bytes
                11 -> dg11 = bytes
            }
        }

        // AA runs whenever DG15 was read.
        var aaStatus = AaStatus.NOT_SUPPORTED
        var aaChallenge: ByteArray? = null
        var aaSignature: ByteArray? = null
        // Active Authentication ends in one of four statuses: NOT_SUPPORTED without DG15,
        // KEY_UNREADABLE, SIGNED, or CARD_REJECTED. Only losing the tag aborts; a refusal by the
        // card still leads to a Success.
        if (dg15 != null) {
            val aaPublicKey =
                runCatching {
                    DG15File(ByteArrayInputStream(dg15)).publicKey
                }.getOrNull()
            if (aaPublicKey == null) {
                // DG15 is present but its public key cannot be decoded.
                aaStatus = AaStatus.KEY_UNREADABLE
            } else {
                // When no fixed challenge is supplied, eight random bytes are drawn. The challenge
                // is kept in the result even if the card later rejects it.
                val challengeBytes = challenge ?: ByteArray(AA_CHALLENGE_LENGTH).also(random::nextBytes)
                aaChallenge = challengeBytes
                val (digest, signatureAlgorithm) = aaAlgorithms(aaPublicKey, dg14)
                try {
                    aaSignature = timed(timings, Stage.AA) {
                        port.internalAuthenticate(aaPublicKey, digest, signatureAlgorithm, challengeBytes)
                    }
                    aaStatus = AaStatus.SIGNED
                } catch (e: ChipIoException) {
                    if (e.kind == ChipIoException.Kind.TRANSPORT) {
                        return fail(ClientFailure.TAG_LOST, Stage.AA, e.sw)
                    }
                    // Any other card error: the card refused INTERNAL AUTHENTICATE.
                    aaStatus = AaStatus.CARD_REJECTED
                }
            }
        }

        var dg2: ByteArray? = null
        // DG2 is read only when the caller asks for it and the SOD lists it. A failure here still
        // aborts the attempt even though the portrait is optional.
        if (readDg2 && present.contains(2)) {
            dg2 = try {
                timed(timings, Stage.DG2) { port.readFile(PassportService.EF_DG2) }
            } catch (e: ChipIoException) {
                return fail(AccessPolicy.classifyReadFailure(e), Stage.DG2, e.sw)
            }
        }

        val accessProtocol = protocol ?: AccessProtocol.BAC
        return AttemptResult.Success(
            data = ChipData(
                cardAccess = cardAccessBytes,
                dg1 = dg1,
                sod = sod,
                dg11 = dg11,
                dg14 = dg14,
                dg15 = dg15,
                aaChallenge = aaChallenge,
                aaSignature = aaSignature,
                aaStatus = aaStatus,
                dg2 = dg2,
            ),
            protocol = accessProtocol,
            fallbackReason = if (accessProtocol == AccessProtocol.BAC) "NoPaceInfo" else null,
            paceParameterId = paceKeyReference,
            timingsMs = timings,
            paceSeen = paceInfos.ifEmpty { pinnedPace ?: emptyList() },
        )
    }

    /**
     * Digest/signature algorithm-string pair for INTERNAL AUTHENTICATE. An RSA key uses
     * SHA-1 with ISO 9796-2; any other key uses ECDSA with the digest named by the DG14
     * Active Authentication info, or SHA-256 when DG14 gives none.
     */
    private fun aaAlgorithms(publicKey: PublicKey, dg14Bytes: ByteArray?): Pair<String, String> {
        if (publicKey is RSAPublicKey) {
            return "SHA-1" to "SHA1WithRSA/ISO9796-2"
        }
        // This holds the mnemonic string looked up from the OID, not the OID itself. A DG14 parse
        // error, a missing Active Authentication info or an unknown OID each give null.
        val oid = dg14Bytes?.let { bytes ->
            runCatching {
                DG14File(ByteArrayInputStream(bytes)).securityInfos
                    .filterIsInstance<ActiveAuthenticationInfo>().firstOrNull()
                    ?.let { ActiveAuthenticationInfo.lookupMnemonicByOID(it.signatureAlgorithmOID) }
            }.getOrNull()
        }
        val digest = oid?.let {
            // For example, the mnemonic "SHA384withECDSA" matches "384", giving the digest
            // "SHA-384" and the signature "SHA384withECDSA". A mnemonic without SHA digits falls
            // back to SHA-256.
            Regex("SHA-?(\\d+)", RegexOption.IGNORE_CASE).find(it)
                ?.groupValues?.get(1)?.let { bits -> "SHA-$bits" }
        } ?: "SHA-256"
        return digest to "${digest.replace("-", "")}withECDSA"
    }

    /**
     * Elapsed nanoseconds are divided down to whole milliseconds, so 1_999_999 ns is stored as 1.
     * A later call for the same stage overwrites the earlier value.
     */
    private inline fun <T> timed(timings: MutableMap<Stage, Long>, stage: Stage, block: () -> T): T {
        val start = nanoTime()
        try {
            return block()
        } finally {
            timings[stage] = (nanoTime() - start) / 1_000_000
        }
    }

    companion object {
        /**
         * The challenge length in bytes, used only when the caller supplies no challenge.
         */
        const val AA_CHALLENGE_LENGTH = 8
    }
}
