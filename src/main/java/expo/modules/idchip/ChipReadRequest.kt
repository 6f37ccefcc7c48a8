package expo.modules.idchip

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * The read request as received from JS.
 *
 * The string fields are the raw inputs; they are validated in [ChipAccessKey].
 */
internal class ChipReadRequest : Record {
    /**
     * Only this class can set it, so the rest of the module can only read it.
     */
    @Field var readDg2: Boolean = false
        private set

    /**
     * The empty defaults fail ChipAccessKey validation, so a missing field ends in a rejected
     * request.
     */
    @Field val documentNumber: String = ""

    /** ISO `YYYY-MM-DD`. */
    @Field val birthDate: String = ""

    /** ISO `YYYY-MM-DD`. */
    @Field val expiryDate: String = ""

    /** base64; empty when no challenge was supplied. */
    @Field val challenge: String = ""

    /** Wait budget for a tag. */
    @Field val timeoutMs: Int = DEFAULT_WAIT_MS

    companion object {
        /**
         * 30000 ms is 30 seconds.
         */
        const val DEFAULT_WAIT_MS = 30000
    }
}
