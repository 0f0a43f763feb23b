package expo.modules.savefile

sealed class CreateDocumentOutput {
  /** The user backed out of the sheet. */
  object Cancelled : CreateDocumentOutput()

  /**
   * persisted is false when the grant could not be kept. The URI is still returned.
   */
  class Picked(val uri: String, val persisted: Boolean) : CreateDocumentOutput()

  class Failed(val reason: String) : CreateDocumentOutput()
}
