/*
 * Lets JavaScript open one printer link at a time, over TCP or Bluetooth RFCOMM, and push ZPL text
 * through it. Each connect first closes any previous link, then keeps the new socket and its
 * output stream in shared fields. sendZpl writes to that stream. disconnect and module teardown
 * release the link. Every read or write of those fields happens inside synchronized(lock), so
 * calls from different threads run one after another. Each failure rejects the promise and also
 * emits onError, and link changes emit onConnectionChange.
 */
package expo.modules.zebraprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

/**
 * ZebraPrinterModule — ZPL verisini TCP ya da Bluetooth SPP üzerinden
 * Zebra yazıcıya gönderen Expo yerel modülü.
 */
class ZebraPrinterModule : Module() {

  private val tag = "ZebraPrinter"
  /**
   * Passed to createRfcommSocketToServiceRecord to choose the remote service to connect to.
   */
  private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

  // Bağlantı durumu `lock` ile korunur
  private var btSocket: BluetoothSocket? = null
  private var tcpSocket: Socket? = null
  /**
   * Belongs to whichever socket is set; because each connect calls closeQuietly first, at most one
   * of tcpSocket and btSocket is non-null.
   */
  private var output: OutputStream? = null
  private val lock = Any()

  override fun definition() = ModuleDefinition {
    Name("ZebraPrinter")
    Events("onConnectionChange", "onError")

    AsyncFunction("connectTcp") { host: String, port: Int, promise: Promise ->
      handleConnectTcp(host, port, promise)
    }

    AsyncFunction("connectBluetooth") { address: String, promise: Promise ->
      handleConnectBluetooth(address, promise)
    }

    AsyncFunction("sendZpl") { zplData: String, promise: Promise ->
      handleSendZpl(zplData, promise)
    }

    AsyncFunction("disconnect") { promise: Promise ->
      handleDisconnect(promise)
    }

    AsyncFunction("isConnected") { promise: Promise ->
      synchronized(lock) { promise.resolve(isOpen()) }
    }

    OnDestroy { dispose() }
  }

  // ---------- yazıcı bağlantıları ----------

  private fun handleConnectTcp(host: String, port: Int, promise: Promise) {
    // The blocking connect runs while holding the lock, so every other call waits up to
    // CONNECT_TIMEOUT_MS.
    synchronized(lock) {
      try {
        closeQuietly()
        val socket = Socket()
        // A port of zero or below falls back to 9100, so port 0 connects to host:9100.
        socket.connect(InetSocketAddress(host, if (port > 0) port else 9100), CONNECT_TIMEOUT_MS)
        socket.soTimeout = IO_TIMEOUT_MS
        tcpSocket = socket
        output = socket.getOutputStream()
        sendEvent("onConnectionChange", mapOf("connected" to true))
        promise.resolve(true)
      } catch (e: Exception) {
        closeQuietly()
        reject(promise, "TCP_CONNECT_FAILED", describe(e))
      }
    }
  }

  private fun handleConnectBluetooth(address: String, promise: Promise) {
    synchronized(lock) {
      try {
        // With no context the thrown exception reaches the generic catch and rejects with
        // BT_CONNECT_FAILED.
        val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()

        // These early returns happen before closeQuietly, so a failed check leaves any existing
        // link open.
        if (!hasBluetoothPermission(ctx)) {
          reject(promise, "BLUETOOTH_PERMISSION", "Bluetooth bağlantı izni (BLUETOOTH_CONNECT) verilmemiş. Uygulama ayarlarından izin verin.")
          return
        }

        val adapter = bluetoothAdapter(ctx)

        if (adapter == null || !adapter.isEnabled) {
          reject(promise, "BLUETOOTH_OFF", "Bluetooth kapalı ya da bu cihazda yok.")
          return
        }

        closeQuietly()
        // getRemoteDevice accepts only uppercase hex, so "00:11:aa:bb:cc:dd" is passed as
        // "00:11:AA:BB:CC:DD".
        val device = adapter.getRemoteDevice(address.uppercase())
        // Bağlanmadan önce keşfi durdur
        val socket = device.createRfcommSocketToServiceRecord(sppUuid)
        adapter.cancelDiscovery()
        // Kept before connecting, so closeQuietly closes it when the connect fails.
        btSocket = socket
        // This connect has no timeout of its own and blocks with the lock held.
        socket.connect()
        output = socket.getOutputStream()
        sendEvent("onConnectionChange", mapOf("connected" to true))
        promise.resolve(true)
      } catch (e: SecurityException) {
        closeQuietly()
        reject(promise, "BLUETOOTH_PERMISSION", describe(e))
      } catch (e: Exception) {
        closeQuietly()
        reject(promise, "BT_CONNECT_FAILED", describe(e))
      }
    }
  }

  private fun handleSendZpl(data: String, promise: Promise) {
    synchronized(lock) {
      val out = output
      // Both a stream and a connected socket are required.
      if (out == null || !isOpen()) {
        reject(promise, "NOT_CONNECTED", "Yazıcı bağlı değil; önce connectTcp/connectBluetooth.")
        return
      }
      try {
        // Characters outside ASCII become multi-byte UTF-8 sequences.
        out.write(data.toByteArray(Charsets.UTF_8))
        out.flush()
        promise.resolve(null)
      } catch (e: Exception) {
        // Any write failure drops the whole link, so the caller must connect again before the next
        // send.
        closeQuietly()
        sendEvent("onConnectionChange", mapOf("connected" to false))
        reject(promise, "SEND_FAILED", describe(e))
      }
    }
  }

  private fun handleDisconnect(promise: Promise) {
    synchronized(lock) {
      try {
        closeQuietly()
        // Emitted even when nothing was open.
        sendEvent("onConnectionChange", mapOf("connected" to false))
        promise.resolve(null)
      } catch (e: Exception) {
        reject(promise, "DISCONNECT_FAILED", describe(e))
      }
    }
  }

  private fun isOpen(): Boolean =
    (tcpSocket?.isConnected == true) || (btSocket?.isConnected == true)

  private fun hasBluetoothPermission(ctx: Context): Boolean {
    // Below Android 12 there is no runtime BLUETOOTH_CONNECT permission, so the check always
    // passes.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    return ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
      PackageManager.PERMISSION_GRANTED
  }

  private fun bluetoothAdapter(ctx: Context): BluetoothAdapter? {
    // A missing service gives a null adapter, which the caller reports as BLUETOOTH_OFF.
    val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter
  }

  /**
   * Each close is wrapped separately so that one failure does not skip the rest, and all fields
   * are cleared either way.
   */
  private fun closeQuietly() {
    runCatching { output?.close() }
    runCatching { tcpSocket?.close() }
    runCatching { btSocket?.close() }
    output = null
    tcpSocket = null
    btSocket = null
  }

  /**
   * Every rejection is mirrored as an onError event with the same code and message.
   */
  private fun reject(promise: Promise, code: String, message: String) {
    sendEvent("onError", mapOf("code" to code, "message" to message))
    promise.reject(code, message, null)
  }

  /**
   * Falls back to toString when the exception has no message.
   */
  private fun describe(e: Exception): String = e.message ?: e.toString()

  private fun dispose() {
    synchronized(lock) {
      // Runs on module destroy; a failure is only logged.
      runCatching { closeQuietly() }.onFailure { Log.w(tag, "dispose failed", it) }
    }
  }

  private companion object {
    const val CONNECT_TIMEOUT_MS = 5_000
    const val IO_TIMEOUT_MS = 10_000
  }
}
