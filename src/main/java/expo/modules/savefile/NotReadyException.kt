/*
 * Coded error with a fixed retry-later message about an unregistered save sheet.
 */
package expo.modules.savefile

import expo.modules.kotlin.exception.CodedException

class NotReadyException : CodedException("the save sheet is not registered yet — try again in a moment")
