// Stand-in for Expo's react host factory and the module host behind it (React Native and Expo's
// module core are not served here, and no JavaScript runs). The host does what the JavaScript side
// relies on: it creates the Expo modules of the packages once, gives each its AppContext and runs
// OnCreate; callers find a module by name and call its functions by name with Kotlin values;
// async functions answer through a Deferred; event listeners start and stop observing.
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
    ExpoReactHost(context.applicationContext, packages)
}

typealias EventListener = (Map<String, Any?>?) -> Unit

class ExpoReactHost(context: Context, packages: List<ReactPackage>) : ReactHost {
  val appContext = AppContext(context, this)
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val instances = packages.filterIsInstance<ExpoModulesPackage>()
    .flatMap { it.modules }
    .map { type -> type.getDeclaredConstructor().newInstance().also { it.appContext = appContext } }
  private val definitions = instances.associateWith { it.definition() }

  /** The registered modules by name. */
  val modules: Map<String, ModuleDefinitionData> = definitions.values.associateBy { it.name }
  private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<Pair<String, EventListener>>>()
  private var contractsRegistered = false

  init {
    definitions.values.forEach { it.onCreate?.invoke() }
  }

  private fun function(module: String, function: String) =
    modules.getValue(module).functions[function] ?: throw NoSuchElementException("$module.$function")

  /** Calls a synchronous function, as JavaScript calls it. */
  fun call(module: String, function: String, vararg args: Any?): Any? =
    runBlocking { function(module, function).body(args) }

  /** Calls an async function; the Deferred holds its result or its rejection. */
  fun callAsync(module: String, function: String, vararg args: Any?): Deferred<Any?> {
    val definition = function(module, function)
    val dispatcher = if (definition.queue == Queues.MAIN) Dispatchers.Main else Dispatchers.Default
    return scope.async(dispatcher) { definition.body(args) }
  }

  fun addListener(module: String, event: String, listener: EventListener) {
    val list = listeners.getOrPut(module) { CopyOnWriteArrayList() }
    list.add(event to listener)
    if (list.size == 1) modules.getValue(module).onStartObserving?.invoke()
  }

  fun removeListener(module: String, event: String, listener: EventListener) {
    val list = listeners[module] ?: return
    if (list.remove(event to listener) && list.isEmpty()) modules.getValue(module).onStopObserving?.invoke()
  }

  internal fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    listeners[definitions.getValue(module).name]?.forEach { (name, listener) -> if (name == event) listener(body) }
  }

  override fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
    if (contractsRegistered) return
    contractsRegistered = true
    definitions.values.forEach { data -> data.activityContracts.forEach { it(appContext.resultCaller) } }
  }

  override fun onHostDestroy(activity: Activity) {
    if (appContext.currentActivity === activity) appContext.currentActivity = null
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    appContext.onActivityResult(requestCode, resultCode, data)

  /** Destroys the host: every module's OnDestroy runs and running calls are cancelled. */
  fun destroy() {
    definitions.values.forEach { it.onDestroy?.invoke() }
    scope.cancel()
  }
}
