// Stand-in for Expo's activity-result launcher and the caller that registers it: launch starts
// the contract's intent for a result from the current activity and resumes with the parsed result
// when the activity's result arrives.
package expo.modules.kotlin.activityresult

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.Exceptions
import java.io.Serializable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class AppContextActivityResultCaller internal constructor(private val appContext: AppContext) {
  fun <I : Serializable, O> registerForActivityResult(contract: AppContextActivityResultContract<I, O>) =
    AppContextActivityResultLauncher(appContext, contract)
}

class AppContextActivityResultLauncher<I : Serializable, O> internal constructor(
  private val appContext: AppContext,
  private val contract: AppContextActivityResultContract<I, O>,
) {
  suspend fun launch(input: I): O = withContext(Dispatchers.Main) {
    suspendCancellableCoroutine { cont ->
      val activity = appContext.currentActivity ?: throw Exceptions.ReactContextLost()
      val requestCode = appContext.awaitResult { resultCode, data ->
        runCatching { contract.parseResult(input, resultCode, data) }
          .onSuccess { cont.resume(it) }
          .onFailure { cont.resumeWithException(it) }
      }
      activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
    }
  }
}
