package expo.modules.savefile

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * @property cancelled true means the save sheet was closed without writing anything.
 */
class SaveAsResult : Record {
  @Field var cancelled: Boolean = false

  /**
   * A Double, because JS numbers are doubles. It is exact up to 2^53 bytes.
   */
  @Field var bytesWritten: Double = 0.0
}
