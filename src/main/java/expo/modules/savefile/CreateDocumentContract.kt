package expo.modules.savefile

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.util.Log

import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.providers.AppContextProvider

/**
 * Wraps `ACTION_CREATE_DOCUMENT` (the system "save as" sheet) for Expo Modules Kotlin, prefilled
 * with the given file name and MIME type.
 *
 * `ACTION_CREATE_DOCUMENT` returns a **`content://`** URI; this contract only parses the result and
 * persists the grant.
 */
class CreateDocumentContract(private val appContextProvider: AppContextProvider) :
  AppContextActivityResultContract<CreateDocumentInput, CreateDocumentOutput> {

  /**
   * This is looked up on every access. A null result makes parseResult return Failed.
   */
  private val resolver: ContentResolver?
    get() = appContextProvider.appContext.reactContext?.contentResolver

  override fun createIntent(context: Context, input: CreateDocumentInput): Intent {
    return Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType(input.mime)
      .putExtra(Intent.EXTRA_TITLE, input.name)
  }

  override fun parseResult(
    input: CreateDocumentInput,
    resultCode: Int,
    intent: Intent?,
  ): CreateDocumentOutput {
    // Cancel is checked first. Any other code besides OK becomes Failed with the code in its
    // message.
    if (resultCode == Activity.RESULT_CANCELED) return CreateDocumentOutput.Cancelled
    if (resultCode != Activity.RESULT_OK) {
      return CreateDocumentOutput.Failed("the save sheet returned resultCode $resultCode")
    }

    val uri = intent?.data ?: return CreateDocumentOutput.Failed("the save sheet returned no document")

    val resolver = resolver ?: return CreateDocumentOutput.Failed("the react context has been lost")

    // `FLAG_GRANT_WRITE_URI_PERMISSION` must be copied here or the persisted grant is read-only.
    val flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    if (intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION == 0) {
      // The system chose not to grant write access.
      Log.w(TAG, "the save sheet granted no write permission (flags=0x${Integer.toHexString(intent.flags)})")
    }

    // takePersistableUriPermission throws when no persistable grant was given. That is only
    // logged, and the URI is still returned with persisted false.
    val persisted =
      runCatching { resolver.takePersistableUriPermission(uri, flags) }
        .onFailure { Log.w(TAG, "could not persist the grant for $uri: ${it.javaClass.simpleName}: ${it.message}") }
        .isSuccess

    return CreateDocumentOutput.Picked(uri.toString(), persisted)
  }

  private companion object {
    const val TAG = "SaveFile"
  }
}
