// The start's example for the UhfRfid module.
package com.daltanix.yonetim.example

object UhfRfidExample {
  fun run(example: Example) {
  }
}
