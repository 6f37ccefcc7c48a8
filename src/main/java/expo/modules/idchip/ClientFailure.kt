/*
 * Pairs each failure category with a wire token and a retryable flag for the client. Only
 * PACE_CRYPTO_ERROR, TAG_LOST and CARD_ERROR are retryable, and every other case is final.
 */
package expo.modules.idchip

/**
 * Failure categories, reported to the client as stable wire tokens together
 * with whether a retry may help.
 */
internal enum class ClientFailure(
    val wire: String,
    val retryable: Boolean,
) {
    /**
     * Wrong-key cases are final because the key is derived only from the request's document number
     * and dates, so repeating the same request gives the same key.
     */
    PACE_WRONG_KEY("PaceWrongKey", retryable = false),
    PACE_CRYPTO_ERROR("PaceCryptoError", retryable = true),
    PACE_UNSUPPORTED_BY_READER("PaceUnsupportedByReader", retryable = false),
    BAC_WRONG_KEY("BacWrongKey", retryable = false),
    TAG_LOST("TagLost", retryable = true),
    CARD_ERROR("CardError", retryable = true),
    MALFORMED_DATA("MalformedData", retryable = false),
    TIMEOUT("Timeout", retryable = false),
    CANCELLED("Cancelled", retryable = false),
    BUSY("Busy", retryable = false),
    INVALID_REQUEST("InvalidRequest", retryable = false),
    NFC_UNAVAILABLE("NfcUnavailable", retryable = false),
    NFC_DISABLED("NfcDisabled", retryable = false),
    NO_FOREGROUND_ACTIVITY("NoForegroundActivity", retryable = false),
}
