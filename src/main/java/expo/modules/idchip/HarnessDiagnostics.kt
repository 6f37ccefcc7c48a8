package expo.modules.idchip

/**
 * Developer-only document diagnostics. Disabled in this build: every call
 * reports itself as unavailable.
 */
internal object HarnessDiagnostics {
    /**
     * Callers can check this flag first. Both functions ignore their arguments and return only
     * "available" set to false.
     */
    const val AVAILABLE: Boolean = false

    fun inspectDg2(
        dg2: ByteArray,
        sod: ByteArray,
    ): Map<String, Any?> = mapOf("available" to false)

    fun verifyActiveAuth(
        dg15: ByteArray,
        challenge: ByteArray,
        signature: ByteArray,
        dg14: ByteArray?,
    ): Map<String, Any?> = mapOf("available" to false)
}
