// Stand-in for Expo's Module: a native module that the host creates, gives its AppContext and
// asks for its definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.providers.AppContextProvider

abstract class Module : AppContextProvider {
  override lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Sends an event to the listeners that JavaScript added for it. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.host.emit(this, name, body)
}
