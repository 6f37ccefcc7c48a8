/*
 * Exposes an Expo module that drives a Zebra RFID reader over Bluetooth through the RFID3 API.
 * connect picks and configures a reader; JavaScript then starts or stops inventory, writes an EPC
 * or sets power, and the handheld trigger can also start and stop inventory through the event
 * listener. The entry points and the trigger handlers take one lock and share the reader, the
 * inventorying flag and the last seen EPC. Tag reads arrive on the SDK listener and go out as
 * onTagsRead events, and the strongest EPC is kept for writeEpc. Failures go through reject, which
 * emits onError before rejecting the promise.
 */
package expo.modules.uhfrfid

import android.util.Log
import com.zebra.rfid.api3.ENUM_TRANSPORT
import com.zebra.rfid.api3.ENUM_TRIGGER_MODE
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE
import com.zebra.rfid.api3.INVENTORY_STATE
import com.zebra.rfid.api3.InvalidUsageException
import com.zebra.rfid.api3.MEMORY_BANK
import com.zebra.rfid.api3.OperationFailureException
import com.zebra.rfid.api3.RFIDReader
import com.zebra.rfid.api3.ReaderDevice
import com.zebra.rfid.api3.Readers
import com.zebra.rfid.api3.RfidEventsListener
import com.zebra.rfid.api3.RfidReadEvents
import com.zebra.rfid.api3.RfidStatusEvents
import com.zebra.rfid.api3.SESSION
import com.zebra.rfid.api3.SL_FLAG
import com.zebra.rfid.api3.START_TRIGGER_TYPE
import com.zebra.rfid.api3.STATUS_EVENT_TYPE
import com.zebra.rfid.api3.STOP_TRIGGER_TYPE
import com.zebra.rfid.api3.TagAccess
import com.zebra.rfid.api3.TagData
import com.zebra.rfid.api3.TriggerInfo
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Zebra RFD40 BLE UHF RFID sled'ini RFID3 API ile sürer.
 */
class UhfRfidModule : Module() {
  private val tag = "UhfRfid"

  private var readers: Readers? = null
  private var reader: RFIDReader? = null
  private var readerDevice: ReaderDevice? = null
  private var eventHandler: EventHandler? = null

  /**
   * True from a successful perform() until stop(), disconnect or a disconnection event, so
   * repeated start and stop calls do nothing; volatile because the SDK event thread writes it
   * without the lock.
   */
  @Volatile private var inventorying = false
  /**
   * Set from each read batch to its highest-RSSI EPC and read only by findSingleTagInField;
   * dispose and disconnect leave it as it is.
   */
  @Volatile private var lastSeenEpc: String? = null

  /**
   * Serializes the JavaScript functions, the trigger handlers and dispose, so a blocking write or
   * read burst delays a trigger press until it finishes.
   */
  private val lock = Any()

  // Birden fazla algılanan cihaz varken tercih edilecek ad öneki.
  private val preferredReaderPrefix = "RFD40"

  override fun definition() = ModuleDefinition {
    Name("UhfRfid")

    Events("onTagsRead", "onError", "onConnectionChange")

    AsyncFunction("connect") { promise: Promise ->
      synchronized(lock) {
        try {
          // An already connected reader resolves true at once, with no new reader pick and no
          // reconfiguration.
          reader?.let {
            if (it.isConnected) {
              promise.resolve(true)
              return@synchronized
            }
          }

          val ctx = appContext.reactContext
            ?: throw Exceptions.ReactContextLost()

          // The Readers instance is built once and reused on later connects until dispose clears
          // it.
          if (readers == null) {
            readers = Readers(ctx, ENUM_TRANSPORT.BLUETOOTH)
          }

          val available = readers?.GetAvailableRFIDReaderList()
          if (available.isNullOrEmpty()) {
            reject(promise, "NO_READER", "Eşli RFD40 bulunamadı (BLE). Sled açık ve telefona eşli mi?")
            return@synchronized
          }

          readerDevice = pickReader(available)
          val r = readerDevice!!.rfidReader
          reader = r

          // configureReader returns early when connect left the reader disconnected, so the live
          // isConnected below decides what is resolved and emitted.
          r.connect()
          configureReader(r)

          val connected = r.isConnected
          sendEvent("onConnectionChange", mapOf("connected" to connected))
          promise.resolve(connected)
        } catch (e: Exception) {
          // A reader left connected but not configured would be taken as is by the next connect().
          reader?.let { r ->
            eventHandler?.let { runCatching { r.Events.removeEventsListener(it) } }
            runCatching { r.disconnect() }
          }
          reject(promise, "CONNECT_FAILED", describe(e))
        }
      }
    }

    AsyncFunction("disconnect") { promise: Promise ->
      synchronized(lock) {
        try {
          val r = reader
          if (r != null) {
            // The listener is removed before inventory stops, so no tag or trigger events arrive
            // during teardown; reader stays set, and the next connect sees it as disconnected and
            // picks a reader again.
            eventHandler?.let { runCatching { r.Events.removeEventsListener(it) } }
            if (inventorying) runCatching { r.Actions.Inventory.stop() }
            r.disconnect()
          }
          // Reset even when no reader exists, so a later startInventory calls perform() again.
          inventorying = false
          sendEvent("onConnectionChange", mapOf("connected" to false))
          promise.resolve(null)
        } catch (e: Exception) {
          reject(promise, "DISCONNECT_FAILED", describe(e))
        }
      }
    }

    AsyncFunction("startInventory") { promise: Promise ->
      synchronized(lock) {
        val r = reader
        if (r == null || !r.isConnected) {
          reject(promise, "NOT_CONNECTED", "Okuyucu bağlı değil; önce connect().")
          return@synchronized
        }
        try {
          // A start while inventory already runs resolves without a second perform().
          if (!inventorying) {
            r.Actions.Inventory.perform()
            inventorying = true
          }
          promise.resolve(null)
        } catch (e: Exception) {
          reject(promise, "INVENTORY_FAILED", describe(e))
        }
      }
    }

    AsyncFunction("stopInventory") { promise: Promise ->
      synchronized(lock) {
        val r = reader
        // With no reader this resolves rather than rejecting; if stop() throws, the flag stays
        // true.
        if (r == null) {
          promise.resolve(null)
          return@synchronized
        }
        try {
          if (inventorying) r.Actions.Inventory.stop()
          inventorying = false
          promise.resolve(null)
        } catch (e: Exception) {
          reject(promise, "STOP_INVENTORY_FAILED", describe(e))
        }
      }
    }

    AsyncFunction("writeEpc") { epc: String, promise: Promise ->
      synchronized(lock) {
        val r = reader
        if (r == null || !r.isConnected) {
          reject(promise, "NOT_CONNECTED", "Okuyucu bağlı değil; önce connect().")
          return@synchronized
        }
        try {
          // Hedef: alandaki en güçlü etiket; yeni EPC, EPC belleğine writeWait ile yazılır.
          val target = findSingleTagInField(r)
          if (target.isNullOrEmpty()) {
            reject(promise, "NO_TAG", "Alanda yazılacak tag bulunamadı (sled'i etikete yaklaştır).")
            return@synchronized
          }

          val access = TagAccess()
          val wp = access.WriteAccessParams().apply {
            accessPassword = 0L
            memoryBank = MEMORY_BANK.MEMORY_BANK_EPC
            offset = 2 // EPC: 2 word CRC/PC
            setWriteData(epc)
            // Length is in 16-bit words of four hex characters each, for example a 24-character
            // EPC gives 6 words and a 26-character one also gives 6.
            setWriteDataLength(epc.length / 4)
            writeRetries = 3
          }
          // writeWait blocks while the lock is held; the target EPC selects which tag is written.
          r.Actions.TagAccess.writeWait(target, wp, null, TagData())
          promise.resolve(mapOf("success" to true, "epc" to epc))
        } catch (e: Exception) {
          reject(promise, "WRITE_FAILED", describe(e))
        }
      }
    }

    AsyncFunction("setPower") { dbm: Int, promise: Promise ->
      synchronized(lock) {
        val r = reader
        if (r == null || !r.isConnected) {
          reject(promise, "NOT_CONNECTED", "Okuyucu bağlı değil; önce connect().")
          return@synchronized
        }
        try {
          // Güç tablosu değerleri dBm×10 cinsindendir (örn. 200 = 20.0 dBm). En yakın endeks seçilir.
          val table = r.ReaderCapabilities.transmitPowerLevelValues
          if (table == null || table.isEmpty()) {
            reject(promise, "NO_POWER_TABLE", "Güç tablosu okunamadı.")
            return@synchronized
          }
          // Example: 20 dBm gives 200; with a table of 100, 150, 200, 300 the index is 2. Ties
          // keep the earlier index because of the strict comparison, so 25 dBm against 200 and 300
          // picks index 0.
          val targetIndex = dbm * 10
          var index = 0
          var bestDiff = Int.MAX_VALUE
          for (i in table.indices) {
            val diff = Math.abs(table[i] - targetIndex)
            if (diff < bestDiff) { bestDiff = diff; index = i }
          }

          // Only antenna 1 changes, and each call also sets the RF mode table index and tari to 0.
          val config = r.Config.Antennas.getAntennaRfConfig(1)
          config.setTransmitPowerIndex(index)
          config.setrfModeTableIndex(0L)
          config.setTari(0L)
          r.Config.Antennas.setAntennaRfConfig(1, config)
          promise.resolve(null)
        } catch (e: Exception) {
          reject(promise, "SET_POWER_FAILED", describe(e))
        }
      }
    }

    // Modül yok edilirken okuyucuyu kapat.
    OnDestroy {
      dispose()
    }
  }

  /**
   * connect calls this only with a non-empty list; with several devices the first name starting
   * with the prefix wins, else the first device.
   */
  private fun pickReader(available: List<ReaderDevice>): ReaderDevice {
    if (available.size == 1) return available[0]
    return available.firstOrNull { it.name?.startsWith(preferredReaderPrefix) == true }
      ?: available[0]
  }

  /**
   * Also called after each fresh connect; the single EventHandler instance is reused so
   * removeEventsListener in disconnect and dispose removes the same object.
   */
  private fun configureReader(r: RFIDReader) {
    if (!r.isConnected) return

    val trigInfo = TriggerInfo().apply {
      StartTrigger.setTriggerType(START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE)
      StopTrigger.setTriggerType(STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE)
    }

    // Olay işleyiciyi tek kez oluştur.
    val handler = eventHandler ?: EventHandler().also { eventHandler = it }
    r.Events.addEventsListener(handler)
    r.Events.setHandheldEvent(true)        // RFD40 tetik olayları
    r.Events.setTagReadEvent(true)
    // Tag data is not attached to read events, so eventReadNotify pulls tags with getReadTags
    // instead.
    r.Events.setAttachTagDataWithReadEvent(false)
    r.Events.setReaderDisconnectEvent(true)

    // Tetik → RFID inventory
    r.Config.setTriggerMode(ENUM_TRIGGER_MODE.RFID_MODE, true)
    // Immediate start and stop triggers make inventory run exactly between perform() and stop(),
    // which the trigger handlers and JavaScript functions issue.
    r.Config.setStartTrigger(trigInfo.StartTrigger)
    r.Config.setStopTrigger(trigInfo.StopTrigger)

    // Güç tablosundan en yüksek gücü aktif tut (anten 1)
    val maxIndex = (r.ReaderCapabilities.transmitPowerLevelValues?.size ?: 1) - 1
    val rf = r.Config.Antennas.getAntennaRfConfig(1)
    // The last table index is the highest power; a null table gives 0 and an empty one gives -1,
    // lifted to 0 here.
    rf.setTransmitPowerIndex(maxIndex.coerceAtLeast(0))
    rf.setrfModeTableIndex(0L)
    rf.setTari(0L)
    r.Config.Antennas.setAntennaRfConfig(1, rf)

    // Singulation: S0 oturumu, A durumu, tüm SL
    val sc = r.Config.Antennas.getSingulationControl(1)
    sc.setSession(SESSION.SESSION_S0)
    sc.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A)
    sc.Action.setSLFlag(SL_FLAG.SL_ALL)
    r.Config.Antennas.setSingulationControl(1, sc)

    // Removing all prefilters lets every tag in the field be reported.
    r.Actions.PreFilters.deleteAll()
  }

  /**
   * Inner class so SDK callbacks can reach reader, the flags and sendEvent of the module.
   */
  private inner class EventHandler : RfidEventsListener {
    override fun eventReadNotify(e: RfidReadEvents) {
      val r = reader ?: return
      // Up to 100 buffered tags are fetched; an exception or a null or empty result ends the
      // callback with no event, and every tag in a batch gets the same timestamp.
      val tags = runCatching { r.Actions.getReadTags(100) }.getOrNull() ?: return
      if (tags.isEmpty()) return

      val now = System.currentTimeMillis()
      val mapped = tags.map { td ->
        mapOf("epc" to td.tagID, "rssi" to td.peakRSSI.toInt(), "timestamp" to now)
      }
      lastSeenEpc = tags.maxByOrNull { it.peakRSSI }?.tagID ?: lastSeenEpc
      sendTagsRead(mapped)
    }

    override fun eventStatusNotify(rfidStatusEvents: RfidStatusEvents?) {
      val event = rfidStatusEvents?.StatusEventData ?: return
      when (event.statusEventType) {
        STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT -> {
          when (event.HandheldTriggerEventData.handheldEvent) {
            // Trigger presses and releases go through the locked helpers, so they follow the same
            // flag rules as the JavaScript calls.
            HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED -> safeStartInventory()
            HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED -> safeStopInventory()
            else -> Unit
          }
        }
        STATUS_EVENT_TYPE.DISCONNECTION_EVENT -> {
          // Only the flag and an event change here; reader stays set, and connect later finds it
          // disconnected.
          inventorying = false
          sendEvent("onConnectionChange", mapOf("connected" to false))
        }
        else -> Unit
      }
    }
  }

  /**
   * Failures are only logged, not sent as onError, and the flag becomes true only when perform()
   * returns.
   */
  private fun safeStartInventory() {
    synchronized(lock) {
      val r = reader ?: return
      if (!r.isConnected || inventorying) return
      runCatching {
        r.Actions.Inventory.perform()
        inventorying = true
      }.onFailure { Log.w(tag, "trigger start inventory failed", it) }
    }
  }

  private fun safeStopInventory() {
    synchronized(lock) {
      val r = reader ?: return
      if (!inventorying) return
      runCatching {
        r.Actions.Inventory.stop()
        inventorying = false
      }.onFailure { Log.w(tag, "trigger stop inventory failed", it) }
    }
  }

  /** writeEpc için: alandaki tek (en kuvvetli) etiketi yakala. */
  private fun findSingleTagInField(r: RFIDReader): String? {
    return try {
      // During inventory the last seen EPC is used, which is null if no batch has arrived, leading
      // writeEpc to reject NO_TAG.
      if (inventorying) {
        // Inventory zaten sürüyorsa son görülen EPC kullanılır.
        lastSeenEpc
      } else {
        // Purging first makes getReadTags return only this burst's tags; the burst runs 500 ms
        // with the lock held, and an empty burst falls back to lastSeenEpc.
        runCatching { r.Actions.purgeTags() }
        r.Actions.Inventory.perform()
        Thread.sleep(500)
        r.Actions.Inventory.stop()
        val tags = r.Actions.getReadTags(100)
        tags?.maxByOrNull { it.peakRSSI }?.tagID ?: lastSeenEpc
      }
    } catch (e: Exception) {
      Log.w(tag, "findSingleTagInField failed", e)
      // The burst's inventory is stopped, and no tag from an earlier read is taken as the target.
      runCatching { r.Actions.Inventory.stop() }
      null
    }
  }

  private fun sendTagsRead(tags: List<Map<String, Any>>) {
    sendEvent("onTagsRead", mapOf("tags" to tags))
  }

  /**
   * Every rejection is mirrored as an onError event with the same code and message, and no cause
   * is attached.
   */
  private fun reject(promise: Promise, code: String, message: String) {
    sendEvent("onError", mapOf("code" to code, "message" to message))
    promise.reject(code, message, null)
  }

  /**
   * For OperationFailureException a null vendor message leaves only the results text, trimmed of
   * the trailing space.
   */
  private fun describe(e: Exception): String = when (e) {
    is OperationFailureException -> "${e.results} ${e.vendorMessage ?: ""}".trim()
    is InvalidUsageException -> e.info ?: e.message ?: "Geçersiz kullanım"
    else -> e.message ?: e.toString()
  }

  /**
   * Each step is wrapped so one failure does not stop the rest; Readers is disposed and nulled, so
   * the next connect builds a new one, while eventHandler is kept.
   */
  private fun dispose() {
    synchronized(lock) {
      runCatching {
        reader?.let { r ->
          eventHandler?.let { runCatching { r.Events.removeEventsListener(it) } }
          if (inventorying) runCatching { r.Actions.Inventory.stop() }
          runCatching { r.disconnect() }
        }
        reader = null
        readerDevice = null
        readers?.Dispose()
        readers = null
      }.onFailure { Log.w(tag, "dispose failed", it) }
      // Outside runCatching so the flag resets even if teardown throws.
      inventorying = false
    }
  }
}
