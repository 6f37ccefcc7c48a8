package expo.modules.idchip

import org.jmrtd.lds.PACEInfo

/** What the session should attempt for this chip+MRZ. */
sealed interface AccessDecision {
    /** Use PACE with [info] (protocol = [protocol]). */
    data class Pace(val info: PACEInfo, val protocol: AccessProtocol) : AccessDecision

    /** PACE is advertised but no advertised entry is usable. */
    data object PaceUnsupported : AccessDecision

    /** Chip advertises no PACE → BAC fallback. */
    data object Bac : AccessDecision
}
