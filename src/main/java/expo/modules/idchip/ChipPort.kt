/*
 * Gathers the card operations the reader depends on behind one interface, each reporting failure
 * as ChipIoException. doPace and doBac take the access key that ChipAccessKey builds from the
 * document number and dates.
 */
package expo.modules.idchip

import java.security.PublicKey
import org.jmrtd.BACKey
import org.jmrtd.lds.PACEInfo

/**
 * The card operations this reader depends on.
 */
internal interface ChipPort {
    @Throws(ChipIoException::class)
    fun readCardAccess(): ByteArray

    @Throws(ChipIoException::class)
    fun doPace(
        key: BACKey,
        info: PACEInfo,
    )

    @Throws(ChipIoException::class)
    fun doBac(key: BACKey)

    /**
     * Plaintext file body.
     */
    @Throws(ChipIoException::class)
    fun readFile(fid: Short): ByteArray

    /**
     * Returns the card's response to the challenge as raw bytes, using the key and algorithm names
     * the caller passes in.
     */
    @Throws(ChipIoException::class)
    fun internalAuthenticate(
        publicKey: PublicKey,
        digestAlgorithm: String,
        signatureAlgorithm: String,
        challenge: ByteArray,
    ): ByteArray
}
