package expo.modules.videoshrink

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ShrinkResult : Record {
  /**
   * The size of the written file.
   */
  @Field var bytes: Long = 0
}
