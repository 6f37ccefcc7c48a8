// Stand-in for React Native's DefaultNewArchitectureEntryPoint: whether Fabric renders the app.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
}
