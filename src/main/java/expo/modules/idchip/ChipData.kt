package expo.modules.idchip

/**
 * Everything read from one chip session, as raw bytes.
 */
internal class ChipData(
    val cardAccess: ByteArray?,
    val dg1: ByteArray,
    val sod: ByteArray,
    val dg11: ByteArray?,
    val dg14: ByteArray?,
    val dg15: ByteArray?,
    val aaChallenge: ByteArray?,
    val aaSignature: ByteArray?,
    val aaStatus: AaStatus,
    /**
     * The encoded DG2 face data, or null when it wasn't read this session.
     */
    val dg2: ByteArray?,
)
