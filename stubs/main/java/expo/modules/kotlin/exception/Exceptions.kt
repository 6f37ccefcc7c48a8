// Stand-in for Expo's modules API: the coded exceptions that modules throw.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?) : Exception(message)

class Exceptions {
  class ReactContextLost : CodedException("E_REACT_CONTEXT_LOST", "The react context has been lost")
}
