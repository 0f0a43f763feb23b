// Stand-in for Expo's function definitions and its Coroutine builder: the host calls the body
// with the caller's arguments, suspend bodies in a coroutine scope.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class FunctionDefinition(internal val body: suspend (Array<out Any?>) -> Any?) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class AsyncFunctionBuilder(internal val builder: ModuleDefinitionBuilder, internal val name: String)

infix fun <R, P0> AsyncFunctionBuilder.Coroutine(body: suspend CoroutineScope.(P0) -> R) =
  builder.add(name) { coroutineScope { body(it[0] as P0) } }

infix fun <R, P0, P1, P2> AsyncFunctionBuilder.Coroutine(body: suspend CoroutineScope.(P0, P1, P2) -> R) =
  builder.add(name) { coroutineScope { body(it[0] as P0, it[1] as P1, it[2] as P2) } }
