package expo.modules.idchip

import java.util.Base64

/**
 * The liveness challenge argument: the server's 8-byte nonce, base64-encoded.
 *
 * "Supplied, but not the 8 bytes we can sign" is its own case rather than a
 * fallback to a local challenge.
 */
internal sealed class ChallengeInput {
    /** No challenge supplied, and a local one is allowed. */
    object Local : ChallengeInput()

    class Server(val bytes: ByteArray) : ChallengeInput()

    /** Present but not a valid challenge. */
    object Invalid : ChallengeInput()

    companion object {
        /**
         * Blank counts as absent. Anything supplied but not decodable to exactly 8 bytes is
         * Invalid, never a silent fallback to Local.
         */
        fun parse(value: String?, allowLocal: Boolean): ChallengeInput {
            if (value.isNullOrBlank()) {
                return if (allowLocal) Local else Invalid
            }
            val bytes = try {
                // The basic decoder rejects whitespace, so surrounding spaces are trimmed first;
                // whitespace inside the string still fails.
                Base64.getDecoder().decode(value.trim())
            } catch (e: Throwable) {
                return Invalid
            }
            // Twelve base64 characters ending in one '=' decode to 8 bytes.
            return if (bytes.size == ChipReader.AA_CHALLENGE_LENGTH) {
                Server(bytes)
            } else {
                Invalid
            }
        }
    }
}
