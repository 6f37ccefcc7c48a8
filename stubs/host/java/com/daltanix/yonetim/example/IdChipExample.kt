// The start's example for the IdChip module.
package com.daltanix.yonetim.example

object IdChipExample {
  fun run(example: Example) {
  }
}
