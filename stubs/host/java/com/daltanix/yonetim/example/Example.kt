// The start's example: calls the modules' functions by name, as the app's JavaScript does, and
// prints each result and every event that the modules send.
package com.daltanix.yonetim.example

import android.app.Activity
import expo.modules.kotlin.JsPromise
import expo.modules.kotlin.ModuleRegistry

class Example(val registry: ModuleRegistry, val activity: Activity) {
  init {
    registry.definitions.forEach { (module, definition) ->
      definition.events.forEach { event ->
        registry.addListener(module, event) { body -> println("  event $module.$event $body") }
      }
    }
  }

  /** Calls [function] of [module] and prints the result once settled, waiting up to [waitMs]. */
  fun call(module: String, function: String, vararg args: Any?, waitMs: Long = 0): JsPromise {
    val promise = registry.call(module, function, *args).await(waitMs)
    show(module, function, args, promise)
    return promise
  }

  fun show(module: String, function: String, args: Array<out Any?>, promise: JsPromise) {
    println("$module.$function(${args.joinToString()}) -> ${if (promise.settled) promise else "pending"}")
  }

  fun run() {
    IdChipExample.run(this)
    UhfRfidExample.run(this)
    ZebraPrinterExample.run(this)
    SdkPartsExample.run(this)
  }
}
