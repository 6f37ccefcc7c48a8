package expo.modules.idchip

import org.jmrtd.lds.PACEInfo

/** Outcome of one chip read attempt. */
internal sealed interface AttemptResult {
    /**
     * Both outcomes carry timings and the PACEInfo list seen. decide uses a pinned list only when
     * a fresh list is empty, so an empty paceSeen lets an earlier pin apply.
     */
    val timingsMs: Map<Stage, Long>

    /** Full `PACEInfo` list this attempt saw. */
    val paceSeen: List<PACEInfo>

    /**
     * Failed attempt. `failure` is the candidate client-side failure; `sw` is
     * the last status word.
     */
    class Failure(
        val failure: ClientFailure,
        val stage: Stage,
        val sw: Int,
        val attemptedProtocol: AccessProtocol?,
        override val timingsMs: Map<Stage, Long>,
        override val paceSeen: List<PACEInfo>,
    ) : AttemptResult

    /** Successful attempt with the chip data read. */
    class Success(
        val data: ChipData,
        val protocol: AccessProtocol,
        /** Reason for falling back from PACE, or null. */
        val fallbackReason: String?,
        /** PACE parameter id used. */
        val paceParameterId: Int?,
        override val timingsMs: Map<Stage, Long>,
        override val paceSeen: List<PACEInfo>,
    ) : AttemptResult
}
