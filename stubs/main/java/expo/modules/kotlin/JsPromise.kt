// Stand-in for the JavaScript side of a promise: what a call to a module function settles.
package expo.modules.kotlin

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class JsPromise : Promise {
  private val done = CountDownLatch(1)

  @Volatile var settled = false
    private set
  @Volatile var value: Any? = null
    private set
  @Volatile var code: String? = null
    private set
  @Volatile var message: String? = null
    private set

  @Synchronized override fun resolve(value: Any?) {
    if (settled) return
    this.value = value
    settled = true
    done.countDown()
  }

  @Synchronized override fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled) return
    this.code = code
    this.message = message
    settled = true
    done.countDown()
  }

  /** Waits up to [millis] for the promise to settle; returns this promise. */
  fun await(millis: Long): JsPromise = apply { done.await(millis, TimeUnit.MILLISECONDS) }

  override fun toString(): String = if (code != null) "rejected $code: $message" else "resolved $value"
}
