// Stand-in for Expo's CodedException: an error that reaches JavaScript with a code. Without a
// given code, the code is made from the class name (NotReadyException: ERR_NOT_READY).
package expo.modules.kotlin.exception

open class CodedException(code: String?, message: String?, cause: Throwable?) : Exception(message, cause) {
  constructor(message: String?, cause: Throwable? = null) : this(null, message, cause)

  val code: String = code
    ?: ("ERR_" + javaClass.simpleName.removeSuffix("Exception").replace(Regex("(?<=.)(?=[A-Z])"), "_").uppercase())
}
