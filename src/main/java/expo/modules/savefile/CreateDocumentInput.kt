/*
 * File name and MIME type that CreateDocumentContract puts into the save-sheet intent.
 */
package expo.modules.savefile

import java.io.Serializable

data class CreateDocumentInput(val name: String, val mime: String) : Serializable
