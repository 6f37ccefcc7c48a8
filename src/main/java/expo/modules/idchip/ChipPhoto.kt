package expo.modules.idchip

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG2File

/**
 * DG2 in, the document photo and its digest out.
 */
internal object ChipPhoto {
    /**
     * DG2 files larger than this are refused before parsing.
     */
    const val MAX_DG2_BYTES = 150 * 1024

    /**
     * Hashed with whatever algorithm SOD declares, over the encoded DG2
     * bytes exactly as they arrived.
     */
    fun digest(
        dg2: ByteArray,
        sod: ByteArray,
    ): Digest? =
        runCatching {
            // A SOD parse failure, a null algorithm or a name MessageDigest doesn't know all give
            // null rather than an exception.
            val algorithm = SODFile(ByteArrayInputStream(sod)).digestAlgorithm!!
            Digest(algorithm, MessageDigest.getInstance(algorithm).digest(dg2))
        }.getOrNull()

    /** The first face image, provided it is a JPEG. */
    fun extractJpeg(dg2: ByteArray): Extracted {
        // Checked before DG2File sees the bytes. 150 * 1024 = 153600, and exactly that size is
        // still accepted.
        if (dg2.size > MAX_DG2_BYTES) return Extracted.TooLarge

        // A parse failure and a DG2 with no face image are both reported as NoImage. Only the
        // first image across all faces is used.
        val image =
            runCatching {
                DG2File(ByteArrayInputStream(dg2))
                    .faceInfos
                    .flatMap { it.faceImageInfos }
                    .firstOrNull()
            }.getOrNull()
                ?: return Extracted.NoImage

        // A failed or empty read also counts as NoImage.
        val bytes = runCatching { image.imageInputStream.readBytes() }.getOrNull() ?: return Extracted.NoImage
        if (bytes.isEmpty()) return Extracted.NoImage

        // Only JPEG is passed on; other image codings are reported as
        // Unsupported rather than NoImage.
        return if (isJpeg(bytes)) Extracted.Jpeg(bytes) else Extracted.Unsupported
    }

    /**
     * Checks the FF D8 start marker and the FF of the next marker. At least 4 bytes are required.
     */
    fun isJpeg(bytes: ByteArray): Boolean =
        bytes.size > 3 &&
            bytes[0] == 0xFF.toByte() &&
            bytes[1] == 0xD8.toByte() &&
            bytes[2] == 0xFF.toByte()

    class Digest(
        val algorithm: String,
        val value: ByteArray,
    )

    /**
     * status is the label sent for each case.
     */
    sealed class Extracted(
        val status: String,
    ) {
        /** The encoded JPEG image. */
        class Jpeg(
            val bytes: ByteArray,
        ) : Extracted("Jpeg")

        /** There is no face image to show. */
        object NoImage : Extracted("NoImage")

        /** There is a face image, but not a JPEG. */
        object Unsupported : Extracted("Unsupported")

        /** Refused before parsing, on size alone. */
        object TooLarge : Extracted("TooLarge")
    }
}
