/*
 * Coded error that uses the caller's reason string as its message.
 */
package expo.modules.savefile

import expo.modules.kotlin.exception.CodedException

class SaveFailedException(reason: String) : CodedException(reason)
