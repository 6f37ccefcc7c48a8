// Stand-in for Expo's modules API: a record that the host fills from a JavaScript object, one
// property for each field marked with [Field].
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
