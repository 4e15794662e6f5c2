// Stand-in for the platform's resource and job helpers, as this project calls them.
package fleet.util.async

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

object Consumed

/**
 * A value that its producer hands to a continuation and releases when the continuation returns.
 */
class Resource<T>(private val producer: suspend CoroutineScope.(suspend (T) -> Consumed) -> Consumed) {
  @Suppress("UNCHECKED_CAST")
  suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R = coroutineScope {
    var result: Any? = null
    producer { result = body(it); Consumed }
    result as R
  }
}

fun <T> resource(producer: suspend CoroutineScope.(cc: suspend (T) -> Consumed) -> Consumed) = Resource(producer)

/**
 * Runs the producer concurrently; the deferred value fails when the producer fails.
 */
fun <T> Resource<T>.async(): Resource<Deferred<T>> = resource { cc ->
  val value = CompletableDeferred<T>()
  val producer = launch {
    try {
      use { value.complete(it); awaitCancellation() }
    } catch (e: Throwable) {
      value.completeExceptionally(e)
      throw e
    }
  }
  try {
    cc(value)
  } finally {
    producer.cancelAndJoin()
  }
}

suspend fun <J : Job, R> J.use(body: suspend (J) -> R): R =
  try {
    body(this)
  } finally {
    cancel()
  }

suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T = coroutineScope {
  val supervisor = SupervisorJob(coroutineContext.job)
  try {
    body(CoroutineScope(coroutineContext + supervisor))
  } finally {
    supervisor.cancel()
  }
}
