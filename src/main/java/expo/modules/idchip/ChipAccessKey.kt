package expo.modules.idchip

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.jmrtd.BACKey

/**
 * Builds the MRZ-derived shared secret for PACE / BAC.
 *
 * The ISO dates are compressed to six digits in YYMMDD order, which is what
 * jmrtd's [BACKey] expects.
 */
internal object ChipAccessKey {
    // Document number after trimming, upper-casing and removing `<` and spaces.
    private val DOCUMENT_NUMBER = Regex("^[A-Z0-9]{1,20}$")
    private val YYMMDD = DateTimeFormatter.ofPattern("yyMMdd")

    fun from(
        documentNumber: String?,
        birthDate: String?,
        expiryDate: String?,
    ): BACKey? {
        // For example " ab12<< " becomes "AB12". An empty result or one longer than 20 characters
        // gives null.
        val docNum =
            documentNumber
                ?.trim()
                ?.uppercase(Locale.ROOT)
                ?.replace("<", "")
                ?.replace(" ", "")
                ?.takeIf { DOCUMENT_NUMBER.matches(it) }
                ?: return null
        val dob = parseIso(birthDate) ?: return null
        val expiry = parseIso(expiryDate) ?: return null
        // For example 1974-08-12 becomes "740812". The century is dropped.
        return BACKey(docNum, dob.format(YYMMDD), expiry.format(YYMMDD))
    }

    /**
     * Null, blank or impossible dates such as 2023-02-30 give null instead of throwing.
     */
    private fun parseIso(value: String?): LocalDate? =
        runCatching { LocalDate.parse(value?.trim()) }.getOrNull()
}
