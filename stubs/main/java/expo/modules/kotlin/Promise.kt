// Stand-in for Expo's modules API (the app's host, which needs React Native's native libraries):
// the promise a module settles for a JavaScript call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
