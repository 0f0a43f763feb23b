package expo.modules.videoshrink

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ShrinkJob : Record {
  @Field var jobId: String = ""
  @Field var srcUri: String = ""
  @Field var destUri: String = ""
  @Field var videoBitrate: Int = 0
  /**
   * The output's shorter side in pixels; the longer side keeps the source's aspect.
   */
  @Field var shortSide: Int = 0
}
