package expo.modules.idchip

/**
 * A failure talking to the card, classified by [Kind], with the card's status
 * word when there is one.
 */
internal class ChipIoException(
    val kind: Kind,
    /** Status word, or [NO_SW] when there isn't one. */
    val sw: Int = NO_SW,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    enum class Kind {
        /** The link to the card failed. */
        TRANSPORT,

        /** The card answered with a status word. */
        STATUS_WORD,

        /** The exchange failed at the protocol level. */
        PROTOCOL,
    }

    companion object {
        /**
         * Real status words are 0x0000 to 0xFFFF, so -1 can only mean absent.
         */
        const val NO_SW = -1

        /** SW 6A82: file not found. */
        const val SW_FILE_NOT_FOUND = 0x6A82
    }
}
