// Stand-in for Expo's common exceptions.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : CodedException("The react context has been lost")

  class IllegalArgument(message: String) : CodedException(message)
}
