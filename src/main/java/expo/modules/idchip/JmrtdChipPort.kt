package expo.modules.idchip

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.PublicKey

import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.IsoDepCardService

import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.PACEInfo

/**
 * The real [ChipPort], over a `PassportService`. Every exception thrown by the SDK is
 * classified into a [ChipIoException]; the SDK's exception types never leave this class.
 */
internal class JmrtdChipPort(
    private val service: PassportService,
    private val cardService: IsoDepCardService,
) : ChipPort {

    override fun readCardAccess(): ByteArray = io {
        val input = service.getInputStream(PassportService.EF_CARD_ACCESS, PassportService.DEFAULT_MAX_BLOCKSIZE)
        readAll(input)
    }

    override fun doPace(key: BACKey, info: PACEInfo) = io {
        service.doPACE(
            key,
            info.objectIdentifier,
            PACEInfo.toParameterSpec(info.parameterId),
            info.parameterId,
        )
        // Select the applet under the secure messaging PACE just set up.
        service.sendSelectApplet(true)
    }

    override fun doBac(key: BACKey): Unit = io {
        // Unlike PACE, BAC selects the applet before authenticating.
        service.sendSelectApplet(false)
        service.doBAC(key)
    }

    override fun readFile(fid: Short): ByteArray = io {
        val input = service.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
        readAll(input)
    }

    override fun internalAuthenticate(
        publicKey: PublicKey,
        digestAlgorithm: String,
        signatureAlgorithm: String,
        challenge: ByteArray,
    ): ByteArray = io {
        service.doAA(publicKey, digestAlgorithm, signatureAlgorithm, challenge).response
    }

    /**
     * Runs [block], turning any exception it throws into a [ChipIoException] via [normalize].
     */
    private inline fun <T> io(block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        // Only Exception is caught, so Errors propagate unchanged.
        throw normalize(e)
    }

    // -- Normalization ---------------------------------------------------------------
    //
    // Classifies an exception: a lost connection, the first real status word in the
    // cause chain, an I/O failure in the chain, or else a protocol error.
    private fun normalize(e: Exception): ChipIoException {
        // Checked first, so a lost connection wins over any status word in the chain. If the check
        // itself throws, the connection counts as not lost.
        if (runCatching { cardService.isConnectionLost(e) }.getOrDefault(false)) {
            return ChipIoException(ChipIoException.Kind.TRANSPORT, message = "connection lost")
        }
        // At most eight links are walked, so a cyclic cause chain cannot loop forever.
        val causes = generateSequence<Throwable>(e) { it.cause }.take(8).toList()
        causes.filterIsInstance<CardServiceException>()
            .firstOrNull { it.sw != CardServiceException.SW_NONE }
            ?.let {
                return ChipIoException(
                    kind = ChipIoException.Kind.STATUS_WORD,
                    sw = it.sw and 0xFFFF,
                    message = "status word",
                )
            }
        // Only reached when no cause carried a usable status word.
        if (causes.any { it is IOException }) {
            return ChipIoException(ChipIoException.Kind.TRANSPORT, message = "transceive failed")
        }
        return ChipIoException(ChipIoException.Kind.PROTOCOL, message = e.javaClass.simpleName)
    }

    private fun readAll(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (true) {
            // Reads until end of stream, so an empty file yields an empty array.
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }
}
