/*
 * Defines a coded exception signalling that a destination is, or contains, its source.
 */
package expo.modules.filesystem

import expo.modules.kotlin.exception.CodedException

internal class DestinationContainsSourceException :
  CodedException("Destination is the source or contains it, overwriting it would delete the source")
