package expo.modules.idchip

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Base64
import java.util.logging.Level
import java.util.logging.Logger
import net.sf.scuba.smartcards.IsoDepCardService
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.PACEInfo

/**
 * The Android `IdChip` native module.
 *
 * Enables reader mode and reports read steps (card waiting, reading,
 * retrying) through the `onChipStatus` event. The wait for a card is bounded
 * between five seconds and two minutes.
 */
class IdChipModule : Module() {
  // The operation currently in progress; guarded by [lock].
  private var pending: PendingRead? = null
  private val main = Handler(Looper.getMainLooper())
  private val lock = Any()

  override fun definition() = ModuleDefinition {
    Name("IdChip")

    Events("onChipStatus")

    // Silence the passport libraries' loggers when the module is created.
    OnCreate { silenceLibraryLogging() }

    // Re-enable reader mode on resume for a read that is still in progress.
    OnActivityEntersForeground {
      // The read is taken under the lock but re-enabled outside it; a settled read is skipped.
      synchronized(lock) { pending }?.let {
        if (!it.settled) enableReader(it)
      }
    }

    // Reports whether NFC is unsupported, disabled or enabled.
    Function("getNfcState") {
      // A missing context is reported as unsupported.
      val adapter = appContext.reactContext?.let { NfcAdapter.getDefaultAdapter(it) }
      when {
        adapter == null -> "unsupported"
        !adapter.isEnabled -> "disabled"
        else -> "enabled"
      }
    }

    // Always false on Android.
    Function("isHarnessBuild") { false }

    AsyncFunction("readChip") { request: ChipReadRequest, promise: Promise -> start(request, promise) }

    AsyncFunction("cancelRead") { cancel() }

    AsyncFunction("extractChipPhoto") { jp2Base64: String ->
      when (val extracted = ChipPhoto.extractJpeg(decode(jp2Base64))) {
        is ChipPhoto.Extracted.Jpeg ->
          mapOf("status" to extracted.status, "jpeg" to encode(extracted.bytes))
        else -> mapOf("status" to extracted.status, "jpeg" to null)
      }
    }

    // Sets or clears FLAG_SECURE on the current activity's window;
    // setScreenSecure(false) restores it.
    AsyncFunction("setScreenSecure") { enabled: Boolean ->
      val activity = appContext.currentActivity
      if (activity != null) {
        // Window changes run on the UI thread; failures are ignored.
        main.post { runCatching { if (enabled) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) } }
        true
      } else false
    }

    // Harness-only diagnostics.
    AsyncFunction("inspectDg2ForHarness") { dg2Base64: String, sodBase64: String ->
      HarnessDiagnostics.inspectDg2(decode(dg2Base64), decode(sodBase64))
    }

    AsyncFunction("verifyActiveAuthForHarness") { dg15Base64: String, challengeBase64: String, responseBase64: String, dg14Base64: String? ->
      HarnessDiagnostics.verifyActiveAuth(
        decode(dg15Base64),
        decode(challengeBase64),
        decode(responseBase64),
        dg14Base64?.let(::decode)
      )
    }

    // Settle any outstanding read when the module is destroyed. Cancel is
    // idempotent and has no effect after a terminal result.
    OnDestroy { cancel() }
  }

  private fun start(request: ChipReadRequest, promise: Promise) {
    val key = ChipAccessKey.from(request.documentNumber, request.birthDate, request.expiryDate)
      ?: return promise.resolve(failureMap(ClientFailure.INVALID_REQUEST))
    val ctx = appContext.reactContext ?: return promise.resolve(failureMap(ClientFailure.NFC_UNAVAILABLE))
    val adapter = NfcAdapter.getDefaultAdapter(ctx) ?: return promise.resolve(failureMap(ClientFailure.NFC_UNAVAILABLE))
    if (!adapter.isEnabled) return promise.resolve(failureMap(ClientFailure.NFC_DISABLED))
    val activity = appContext.currentActivity ?: return promise.resolve(failureMap(ClientFailure.NO_FOREGROUND_ACTIVITY))
    val challenge = when (val input = ChallengeInput.parse(request.challenge, false)) {
      ChallengeInput.Invalid -> return promise.resolve(failureMap(ClientFailure.INVALID_REQUEST))
      ChallengeInput.Local -> null
      is ChallengeInput.Server -> input.bytes
    }
    // Example: 1_000 becomes 5_000 and 300_000 becomes 120_000.
    val wait = request.timeoutMs.coerceIn(MIN_WAIT_MS, MAX_WAIT_MS).toLong()
    val p = PendingRead(key, request.readDg2, challenge, wait, promise, activity, adapter)
    // Only one read at a time; request and NFC checks above run first, so a bad second request
    // gets its own failure rather than BUSY.
    synchronized(lock) {
      if (pending != null) return promise.resolve(failureMap(ClientFailure.BUSY))
      pending = p
    }
    enableReader(p)
    main.postDelayed(p.timeout, wait)
    sendStatus("waitingForCard", 0)
  }

  // Enables reader mode on the UI thread; failures are ignored.
  private fun enableReader(p: PendingRead): Boolean = main.post {
    runCatching {
      val options = Bundle().apply { putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, PRESENCE_CHECK_MS) }
      p.adapter.enableReaderMode(
        p.activity,
        p,
        NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
        options
      )
    }
  }

  // ---- Card reads ----

  // NfcAdapter may deliver several detections for one physical tap. Claim it
  // synchronously so only one OS callback can advance the operation.
  private fun onTag(p: PendingRead, tag: Tag) {
    synchronized(lock) { if (p.settled || p.busy) return; p.busy = true }
    // The wait timeout is suspended during an exchange; wait() re-arms it with the full waitMs.
    main.removeCallbacks(p.timeout)
    val isoDep = IsoDep.get(tag)
    // A tag without IsoDep counts no attempt and just resumes waiting.
    if (isoDep == null) {
      sendStatus("notIsoDep", p.attempts)
      return wait(p)
    }
    p.isoDep = isoDep
    // Set only on the first detected card, so operationMs covers every later tap and wait.
    if (p.firstTagAt == 0L) p.firstTagAt = System.nanoTime()
    while (true) {
      p.attempts += 1
      sendStatus("reading", p.attempts)
      val r = attempt(p, isoDep)
      // Timeout or cancel may have settled the read during the exchange.
      synchronized(lock) { if (p.settled) return }
      when (r) {
        is AttemptResult.Success -> return finish(p, successMap(p, r, isoDep))
        is AttemptResult.Failure -> {
          p.failures += r.failure.wire
          // An empty PACE list never replaces one already pinned, so later attempts keep the
          // earlier card-access data.
          if (r.paceSeen.isNotEmpty()) p.pinnedPace = r.paceSeen
          // attempts is never reset between taps, so once three exchanges have run, any further
          // failure ends the read.
          if (!r.failure.retryable || p.attempts >= MAX_ATTEMPTS) {
            return finish(p, failureMap(r.failure, p, r))
          }
          sendStatus("retrying", p.attempts)
          Thread.sleep(RECONNECT_DELAY_MS)
          // Cancel or timeout may have settled the read during the sleep.
          synchronized(lock) { if (p.settled) return }
          if (!reconnect(isoDep)) {
            sendStatus("waitingForCardRetry", p.attempts)
            return wait(p)
          }
        }
      }
    }
  }

  /** One card exchange over a fresh PassportService, which is always closed afterwards. */
  private fun attempt(p: PendingRead, isoDep: IsoDep): AttemptResult {
    val transport = IsoDepCardService(isoDep)
    val service = PassportService(transport, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, false, true)
    return try {
      service.open()
      // Per-APDU transceive timeout.
      isoDep.timeout = APDU_TIMEOUT_MS
      val port = JmrtdChipPort(service, transport)
      ChipReader().readOnce(port, p.key, p.readDg2, p.pinnedPace, p.challenge)
    } catch (_: Exception) {
      AttemptResult.Failure(
        ClientFailure.TAG_LOST,
        Stage.CARD_ACCESS,
        ChipIoException.NO_SW,
        null,
        emptyMap(),
        p.pinnedPace ?: emptyList()
      )
    } finally {
      // A failing close must not replace the exchange's result.
      runCatching { service.close() }
    }
  }

  /**
   * Any exception counts as a lost card, sending the read back to waiting.
   */
  private fun reconnect(isoDep: IsoDep): Boolean = runCatching {
    if (isoDep.isConnected) isoDep.close()
    isoDep.connect()
    isoDep.isConnected
  }.getOrDefault(false)

  // Release the claim and restart the wait for another tap.
  private fun wait(p: PendingRead) {
    // Clearing busy lets the next tap claim the read and lets the timeout settle it.
    synchronized(lock) { p.busy = false }
    main.postDelayed(p.timeout, p.waitMs)
  }

  private fun onWaitTimeout(p: PendingRead) {
    val failure = synchronized(lock) {
      // A timeout that runs while an exchange holds the claim does nothing; the exchange settles
      // the read itself.
      if (p.settled || p.busy) return
      // After earlier failed exchanges the last one's failure is reported instead of TIMEOUT.
      p.failures.lastOrNull()?.let { wire -> ClientFailure.entries.first { it.wire == wire } } ?: ClientFailure.TIMEOUT
    }
    finish(p, failureMap(failure, p))
  }

  private fun cancel() {
    val p = synchronized(lock) { pending } ?: return
    val isoDep = p.isoDep
    finish(p, failureMap(ClientFailure.CANCELLED, p))
    // Closing the IsoDep after the read is settled makes an in-flight exchange fail fast; onTag
    // then sees settled and returns.
    runCatching { isoDep?.close() }
  }

  private fun finish(p: PendingRead, result: Map<String, Any?>) {
    synchronized(lock) {
      // Only the first of finish, timeout and cancel resolves the promise.
      if (p.settled) return
      p.settled = true
      // Identity check, so a stale read never clears a newer pending one.
      if (pending === p) pending = null
    }
    main.removeCallbacks(p.timeout)
    // Reader mode is turned off on the UI thread; failures are ignored.
    main.post { runCatching { p.adapter.disableReaderMode(p.activity) } }
    p.isoDep = null
    p.promise.resolve(result)
  }

  /**
   * A failed event send never interrupts the read.
   */
  private fun sendStatus(stage: String, attempt: Int) = runCatching {
    sendEvent("onChipStatus", mapOf("stage" to stage, "attempt" to attempt))
  }

  // ---- Result maps (byte fields Base64) ----

  private fun successMap(
    p: PendingRead,
    r: AttemptResult.Success,
    isoDep: IsoDep
  ): Map<String, Any?> {
    val data = r.data
    val digest = data.dg2?.let { ChipPhoto.digest(it, data.sod) }
    return mapOf(
      "accessProtocol" to r.protocol.wire,
      "accessFallbackReason" to r.fallbackReason,
      "cardAccess" to data.cardAccess?.let(::encode),
      "dg1" to encode(data.dg1),
      "sod" to encode(data.sod),
      "dg11" to data.dg11?.let(::encode),
      "dg14" to data.dg14?.let(::encode),
      "dg15" to data.dg15?.let(::encode),
      "aaChallenge" to data.aaChallenge?.let(::encode),
      "aaSignature" to data.aaSignature?.let(::encode),
      "aaStatus" to data.aaStatus.wire,
      "dg2" to data.dg2?.let(::encode),
      // Null when DG2 was not read or no digest was produced.
      "dg2Digest" to digest?.value?.let(::encode),
      "dg2HashAlgorithm" to digest?.algorithm,
      "timings" to timingsMap(p, r.timingsMs),
      "diagnostics" to diagnostics(p, r.paceParameterId, null, isoDep),
      "clientFailure" to null
    )
  }

  private fun failureMap(
    failure: ClientFailure,
    p: PendingRead? = null,
    r: AttemptResult.Failure? = null
  ): Map<String, Any?> = mapOf(
    "accessProtocol" to null,
    "clientFailure" to failure.wire,
    "timings" to if (p != null) timingsMap(p, r?.timingsMs ?: emptyMap()) else emptyMap(),
    "diagnostics" to if (p != null) diagnostics(p, null, r, p.isoDep) else emptyMap()
  )

  private fun timingsMap(p: PendingRead, stages: Map<Stage, Long>): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    stages.forEach { (stage, ms) -> result["${stage.wire}Ms"] = ms }
    // The operation spans missing-card waits; the per-stage sum is the time
    // spent inside card exchanges, so the two answer different questions.
    result["attemptMs"] = stages.values.sum()
    // Null when no card was ever detected; example: 1_500_000_000 ns since the first tap gives
    // 1500.
    result["operationMs"] = if (p.firstTagAt == 0L) null else (System.nanoTime() - p.firstTagAt) / 1_000_000
    return result
  }

  // Attempt diagnostics; the IsoDep probes yield null when they fail.
  private fun diagnostics(
    p: PendingRead,
    paceParameterId: Int?,
    failure: AttemptResult.Failure?,
    isoDep: IsoDep?
  ): Map<String, Any?> {
    val attemptFailures = p.failures.toList()
    val stage = failure?.stage?.wire
    // Four hex digits, so 0x6982 gives "6982"; NO_SW means no status word and yields null.
    val sw = failure?.sw?.takeIf { it != ChipIoException.NO_SW }?.let { "%04X".format(it) }
    val protocol = failure?.attemptedProtocol?.wire
    // True only when a non-empty PACE list was pinned.
    val paceListed = p.pinnedPace?.isNotEmpty() == true
    val extended = runCatching { isoDep?.isExtendedLengthApduSupported }.getOrNull()
    val maximum = runCatching { isoDep?.maxTransceiveLength }.getOrNull()
    return mapOf(
      "attempts" to p.attempts,
      "attemptFailures" to attemptFailures,
      "failureStage" to stage,
      "failureSw" to sw,
      "attemptedProtocol" to protocol,
      "paceListed" to paceListed,
      "paceParameterId" to paceParameterId,
      "extendedLengthSupported" to extended,
      "maxTransceiveLength" to maximum
    )
  }

  private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

  private fun decode(value: String): ByteArray = Base64.getDecoder().decode(value)

  private inner class PendingRead(
    val key: BACKey,
    val readDg2: Boolean,
    val challenge: ByteArray?,
    val waitMs: Long,
    val promise: Promise,
    val activity: Activity,
    val adapter: NfcAdapter
  ) : NfcAdapter.ReaderCallback {
    var attempts = 0
    var busy = false
    // First-tap timestamp (nanoTime); stays 0 until a card is detected.
    var firstTagAt: Long = 0L
    var isoDep: IsoDep? = null
    var pinnedPace: List<PACEInfo>? = null
    var settled = false
    val failures = mutableListOf<String>()
    // A single Runnable instance, so removeCallbacks removes exactly this read's timeout and
    // nothing else.
    val timeout = Runnable { onWaitTimeout(this) }

    // Reader mode delivers this off the UI thread, so the blocking exchange and sleep in onTag
    // never stall the UI.
    override fun onTagDiscovered(tag: Tag) = onTag(this, tag)
  }

  companion object {
    const val MIN_WAIT_MS = 5_000
    const val MAX_WAIT_MS = 120_000
    // Reader-mode presence-check delay.
    const val PRESENCE_CHECK_MS = 5_000
    // Per-APDU IsoDep timeout.
    const val APDU_TIMEOUT_MS = 10_000
    const val RECONNECT_DELAY_MS = 400L
    const val MAX_ATTEMPTS = 3

    // Turns off the passport libraries' java.util.logging loggers, once.
    fun silenceLibraryLogging() {
      synchronized(silencedLoggers) {
        // The empty-list check makes this run once, however many module instances call it.
        if (silencedLoggers.isEmpty()) {
          listOf("org.jmrtd", "net.sf.scuba", "org.ejbca.cvc").forEach { name ->
            Logger.getLogger(name).apply {
              level = Level.OFF
              silencedLoggers.add(this)
            }
          }
        }
      }
    }

    /**
     * Keeps strong references to the loggers: java.util.logging holds loggers only weakly, so an
     * unreferenced logger could be collected and recreated without the OFF level.
     */
    private val silencedLoggers = mutableListOf<Logger>()
  }
}
