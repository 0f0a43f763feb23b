// Stand-in for Expo's module definition DSL: it records the module's name, events, functions and
// lifecycle blocks for the host. Arguments reach functions as the Kotlin values the caller gives.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.functions.FunctionDefinition

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
  internal val onCreate: (() -> Unit)?,
  internal val onDestroy: (() -> Unit)?,
  internal val onStartObserving: (() -> Unit)?,
  internal val onStopObserving: (() -> Unit)?,
  internal val activityContracts: List<AppContextActivityResultCaller.() -> Unit>,
)

class ModuleDefinitionBuilder {
  /**
   * Without a Name call the module name stays empty here, whereas Expo falls back to the module
   * class's simple name.
   */
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = LinkedHashMap<String, FunctionDefinition>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onStartObserving: (() -> Unit)? = null
  private var onStopObserving: (() -> Unit)? = null
  private val activityContracts = mutableListOf<AppContextActivityResultCaller.() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  fun RegisterActivityContracts(body: AppContextActivityResultCaller.() -> Unit) {
    activityContracts += body
  }

  @PublishedApi internal fun add(name: String, body: suspend (Array<out Any?>) -> Any?) =
    FunctionDefinition(body).also { functions[name] = it }

  fun <R> Function(name: String, body: () -> R) = add(name) { body() }

  /**
   * This and the other overloads cast arguments as they are given, with no conversion or count
   * check, so a missing argument throws ArrayIndexOutOfBoundsException instead of Expo's
   * argument-count error.
   */
  inline fun <reified R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
    add(name) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> ModuleDefinitionBuilder.Function(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = add(name) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

  fun <R> AsyncFunction(name: String, body: () -> R) = add(name) { body() }

  inline fun <reified R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name) { body(it[0] as P0) }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  internal fun build() = ModuleDefinitionData(
    name, events, functions, onCreate, onDestroy, onStartObserving, onStopObserving, activityContracts,
  )
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
