// Stand-in for Expo's modules API: the definition DSL of a module, kept as data for the host.
package expo.modules.kotlin.modules

import kotlin.reflect.KClass
import kotlin.reflect.typeOf

/** One function that JavaScript calls by name; [types] are the argument types in order. */
class FunctionDefinition(
  val name: String,
  val async: Boolean,
  val types: List<Class<*>>,
  val body: (List<Any?>) -> Any?,
)

class ModuleDefinitionData {
  var name: String = ""
  val events = mutableListOf<String>()
  val functions = linkedMapOf<String, FunctionDefinition>()
  val onCreate = mutableListOf<() -> Unit>()
  val onDestroy = mutableListOf<() -> Unit>()
  val onActivityEntersForeground = mutableListOf<() -> Unit>()
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  val data = ModuleDefinitionData()

  fun Name(name: String) {
    data.name = name
  }

  fun Events(vararg names: String) {
    data.events.addAll(names)
  }

  fun OnCreate(body: () -> Unit) {
    data.onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    data.onDestroy += body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    data.onActivityEntersForeground += body
  }

  /**
   * This stub's Function only takes a body with no arguments, unlike Expo's, whose Function also
   * takes bodies with typed arguments that JavaScript passes in.
   */
  fun Function(name: String, body: () -> Any?) = add(name, false, emptyList()) { body() }

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) = add(name, true, emptyList()) { body() }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(classOf<P0>())) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, listOf(classOf<P0>(), classOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(name, true, listOf(classOf<P0>(), classOf<P1>(), classOf<P2>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, true, listOf(classOf<P0>(), classOf<P1>(), classOf<P2>(), classOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  fun add(name: String, async: Boolean, types: List<Class<*>>, body: (List<Any?>) -> Any?) {
    data.functions[name] = FunctionDefinition(name, async, types, body)
  }

  /** The boxed class of [T], so an `Int` argument is `java.lang.Integer`. */
  inline fun <reified T> classOf(): Class<*> = (typeOf<T>().classifier as KClass<*>).javaObjectType
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data
