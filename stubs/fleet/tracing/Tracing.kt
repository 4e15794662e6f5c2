// Stand-in for the platform's tracing: no tracer here; a spanned scope only names its span on the context.
package fleet.tracing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class Span(val name: String) : AbstractCoroutineContextElement(Span) {
  companion object Key : CoroutineContext.Key<Span>
}

inline fun <T> span(name: String, body: () -> T): T = body()

suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T = withContext(Span(name), body)
