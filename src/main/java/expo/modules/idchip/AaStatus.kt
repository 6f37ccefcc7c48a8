package expo.modules.idchip

/**
 * Outcome of Active Authentication during the chip read.
 *
 * - `NOT_SUPPORTED`  → the chip doesn't offer AA.
 * - `SIGNED`         → the chip signed the challenge.
 * - `CARD_REJECTED`  → the chip returned an error for the challenge.
 * - `KEY_UNREADABLE` → the AA public key could not be extracted.
 */
enum class AaStatus(val wire: String) {
    /**
     * Each wire string differs from its constant name, so use wire when a string is needed.
     */
    NOT_SUPPORTED("NotSupported"),
    SIGNED("Signed"),
    CARD_REJECTED("CardRejected"),
    KEY_UNREADABLE("KeyUnreadable"),
}
