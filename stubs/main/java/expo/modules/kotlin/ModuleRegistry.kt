// Stand-in for the part of React Native's JavaScript bridge that Expo modules meet: it creates the
// modules, runs their lifecycle, calls a function by name with arguments as JavaScript passes them,
// settles its promise and delivers events to the listeners that JavaScript registered.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.InvocationTargetException

class ModuleRegistry(private val appContext: AppContext) {
  private val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()
  private val listeners = mutableMapOf<String, MutableList<(Map<String, Any?>?) -> Unit>>()

  /** Every registered module's definition, by module name, in registration order. */
  val definitions: Map<String, ModuleDefinitionData>
    get() = modules.mapValues { it.value.second }

  /** Creates [type] with this registry's AppContext and runs its OnCreate. */
  fun create(type: Class<out Module>) {
    val module = type.getDeclaredConstructor().newInstance()
    module.appContext = appContext
    val definition = module.definition()
    modules[definition.name] = module to definition
    definition.onCreate.forEach { it() }
  }

  fun onActivityEntersForeground() = modules.values.forEach { (_, d) -> d.onActivityEntersForeground.forEach { it() } }

  fun onDestroy() = modules.values.forEach { (_, d) -> d.onDestroy.forEach { it() } }

  fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    synchronized(listeners) { listeners.getOrPut("$module.$event") { mutableListOf() } += listener }
  }

  fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    val name = modules.entries.first { it.value.first === module }.key
    synchronized(listeners) { listeners["$name.$event"]?.toList() }?.forEach { it(body) }
  }

  /**
   * Calls [function] of [module] with [args] as JavaScript passes them: strings, numbers (as
   * Double), booleans, null, and maps for records. A function that takes a [Promise] settles it
   * itself; otherwise its value resolves the promise and a throw rejects it.
   */
  fun call(module: String, function: String, vararg args: Any?): JsPromise {
    val promise = JsPromise()
    try {
      val definition = modules[module]?.second?.functions?.get(function)
        ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "$module.$function")
      val given = args.iterator()
      val converted = definition.types.map { type ->
        if (type == Promise::class.java) promise else convert(if (given.hasNext()) given.next() else null, type)
      }
      val value = definition.body(converted)
      if (Promise::class.java !in definition.types) promise.resolve(value)
    } catch (e: Throwable) {
      val cause = if (e is InvocationTargetException) e.targetException else e
      promise.reject((cause as? CodedException)?.code ?: "ERR_UNEXPECTED", cause.message, cause)
    }
    return promise
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null -> null
    type == Int::class.javaObjectType -> (value as Number).toInt()
    type == Long::class.javaObjectType -> (value as Number).toLong()
    type == Double::class.javaObjectType -> (value as Number).toDouble()
    Record::class.java.isAssignableFrom(type) -> record(type, value as Map<*, *>)
    else -> type.cast(value)
  }

  /** A new [type] whose [Field]s take the values of the map's keys of the same name. */
  private fun record(type: Class<*>, map: Map<*, *>): Any {
    val record = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    for (field in type.declaredFields) {
      val key = field.getAnnotation(Field::class.java)?.let { it.key.ifEmpty { field.name } } ?: continue
      if (!map.containsKey(key)) continue
      field.isAccessible = true
      val boxed = if (field.type.isPrimitive) field.type.kotlin.javaObjectType else field.type
      field.set(record, convert(map[key], boxed))
    }
    return record
  }
}
