/*
 * Expo record whose @Field properties are filled from a JavaScript object's same-named keys;
 * absent keys keep these defaults.
 */
package expo.modules.relaycrypt

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class CryptJob : Record {
  @Field var jobId: String = ""
  @Field var srcUri: String = ""
  @Field var destUri: String = ""
  @Field var key: String = ""
  @Field var transferId: String = ""
  @Field var size: Double = 0.0
  @Field var chunkSize: Int = 0
}
