package expo.modules.idchip

import org.jmrtd.lds.PACEInfo

/**
 * Chooses how to access the chip from its advertised PACE parameters.
 * Pure selection; no card I/O.
 */
internal object AccessPolicy {

    /** Minimum field sizes: the MODP floor excludes 1024-bit DH (id 0), the
     * EC floor excludes the 192- and 224-bit curves (ids 8-11). */
    private const val MIN_EC_BITS = 256
    private const val MIN_MODP_BITS = 2048

    /** ICAO parameter id → field-size bits. Ids missing from the map are
     *  treated as unusable and skipped. */
    private val PARAM_BITS = mapOf(
        0 to 1024, 1 to 2048, 2 to 2048, // DH
        8 to 192, 9 to 192, 10 to 224, 11 to 224, 12 to 256, 13 to 256, // EC
        14 to 320, 15 to 384, 16 to 384, 17 to 512, 18 to 521, // EC
    )

    /**
     * @param fresh   chip-advertised PACEInfos from this attempt.
     * @param pinned  a document pin from a prior read; empty/null = unpinned.
     */
    fun decide(fresh: List<PACEInfo>, pinned: List<PACEInfo>?): AccessDecision {
        // The pinned advertisement is only used when this attempt saw none.
        val effective = if (fresh.isEmpty()) pinned ?: emptyList() else fresh
        // Covers an empty fresh list together with a pin that is null or empty.
        if (effective.isEmpty()) return AccessDecision.Bac
        // PACE is advertised but every entry was filtered out; this does not fall back to BAC.
        val chosen = selectStrongest(effective) ?: return AccessDecision.PaceUnsupported
        // selectStrongest only keeps entries that protocolOf maps, so this lookup yields the same
        // protocol.
        val protocol = protocolOf(chosen) ?: return AccessDecision.PaceUnsupported
        return AccessDecision.Pace(chosen, protocol)
    }

    /** Strongest usable PACEInfo, or null if none qualifies. */
    fun selectStrongest(infos: List<PACEInfo>): PACEInfo? {
        data class Scored(val info: PACEInfo, val ec: Int, val bits: Int, val cipher: Int, val mapping: Int)

        // Ranking is lexicographic: EC over MODP, then field bits, then cipher suffix, then
        // mapping. For example, a 256-bit EC entry beats 2048-bit DH. On equal scores the first
        // entry in the list wins.
        return infos
            .mapNotNull { info ->
                val id = info.parameterId?.toInt() ?: return@mapNotNull null
                val bits = PARAM_BITS[id] ?: return@mapNotNull null
                // Ids 3-7 are absent from PARAM_BITS, so only 0-2 and 8-18 reach this split.
                val isEc = id >= 8 // ids 8-18 are EC; 0-2 MODP DH
                // For example, id 10 (224-bit EC) and id 0 (1024-bit DH) are dropped, while id 12
                // (256-bit EC) is kept.
                if ((isEc && bits < MIN_EC_BITS) || (!isEc && bits < MIN_MODP_BITS)) return@mapNotNull null
                val protocol = protocolOf(info) ?: return@mapNotNull null
                // A parameter id JMRTD cannot turn into a parameter spec is unusable.
                runCatching { PACEInfo.toParameterSpec(info.parameterId) }
                    .getOrElse { return@mapNotNull null }
                Scored(
                    info = info,
                    ec = if (isEc) 1 else 0,
                    bits = bits,
                    cipher = when (info.objectIdentifier.substringAfterLast('.')) {
                        "4" -> 3; "3" -> 2; "2" -> 1; else -> 0 // higher OID suffix ranks higher
                    },
                    mapping = when (protocol) {
                        // Among mappings, GM ranks highest, then CAM, then IM.
                        AccessProtocol.PACE_GM -> 3
                        AccessProtocol.PACE_CAM -> 2
                        AccessProtocol.PACE_IM -> 1
                        AccessProtocol.BAC -> 0
                    },
                )
            }
            .maxWithOrNull(
                compareBy<Scored> { it.ec }.thenBy { it.bits }.thenBy { it.cipher }.thenBy { it.mapping },
            )?.info
    }

    /**
     * An OID that JMRTD rejects, or any mapping other than GM, IM or CAM, gives null.
     */
    fun protocolOf(info: PACEInfo): AccessProtocol? =
        runCatching { PACEInfo.toMappingType(info.objectIdentifier) }
            .getOrNull()?.name?.let {
                when (it) {
                    "GM" -> AccessProtocol.PACE_GM
                    "IM" -> AccessProtocol.PACE_IM
                    "CAM" -> AccessProtocol.PACE_CAM
                    else -> null
                }
            }

    /** Classifies a failure while establishing access (PACE when [pace], else BAC). */
    fun classifyAccessFailure(pace: Boolean, e: ChipIoException): ClientFailure =
        when {
            // Transport is checked first, so a lost tag is never reported as a wrong key, even
            // when sw is set.
            e.kind == ChipIoException.Kind.TRANSPORT -> ClientFailure.TAG_LOST
            // Wrong-key status words are checked before the generic status-word case, so 0x63C2
            // maps to a wrong-key failure.
            isWrongKeySw(e.sw) -> if (pace) ClientFailure.PACE_WRONG_KEY else ClientFailure.BAC_WRONG_KEY
            e.kind == ChipIoException.Kind.STATUS_WORD -> ClientFailure.CARD_ERROR
            // Any other failure maps to a crypto error under PACE and to a card error under BAC.
            pace -> ClientFailure.PACE_CRYPTO_ERROR
            else -> ClientFailure.CARD_ERROR
        }

    /** Classifies a failure after access was established. */
    fun classifyReadFailure(e: ChipIoException): ClientFailure = when (e.kind) {
        ChipIoException.Kind.TRANSPORT -> ClientFailure.TAG_LOST
        ChipIoException.Kind.STATUS_WORD -> ClientFailure.CARD_ERROR
        ChipIoException.Kind.PROTOCOL -> ClientFailure.CARD_ERROR
    }

    /** Status words treated as a wrong key: 6300 · 6982 · 63Cx. */
    private fun isWrongKeySw(sw: Int): Boolean =
        sw == 0x6300 || sw == 0x6982 || (sw and 0xFFF0) == 0x63C0
}
