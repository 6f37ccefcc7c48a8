// Stand-in for Expo's modules API: the base class of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Delivers [body] to the JavaScript listeners of [name]. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.registry.emit(this, name, body)
  }
}
