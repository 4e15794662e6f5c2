// Stand-in for the platform's RPC server: an in-process dispatcher that keeps what is served at each route.
package fleet.rpc.server

import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.RequestInterceptor
import fleet.rpc.client.RpcClient
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap

class ActiveConnections {
  internal val served = MutableStateFlow<Set<UID>>(emptySet())
  val routes: StateFlow<Set<UID>> get() = served
}

class ServerRequestDispatcher(internal val connections: ActiveConnections) {
  internal val locators = ConcurrentHashMap<UID, MapServiceLocator>()

  fun implementation(route: UID, descriptor: RemoteApiDescriptor<*>): Any =
    locators[route]?.services?.values?.firstOrNull { it.descriptor == descriptor }?.implementation
    ?: error("no ${descriptor.api.simpleName} is served at route $route")
}

class ServiceImplementation(val descriptor: RemoteApiDescriptor<*>, val implementation: Any)

class MapServiceLocator(val services: Map<String, ServiceImplementation>)

interface RpcExecutorMiddleware

data class RpcExecutorMiddlewares(val first: RpcExecutorMiddleware, val second: RpcExecutorMiddleware) : RpcExecutorMiddleware

operator fun RpcExecutorMiddleware.plus(other: RpcExecutorMiddleware): RpcExecutorMiddleware = RpcExecutorMiddlewares(this, other)

/**
 * Serves the locator's services at the route until cancelled.
 */
suspend fun serveRpc(dispatcher: ServerRequestDispatcher, route: UID, locator: MapServiceLocator, middleware: RpcExecutorMiddleware) {
  dispatcher.locators[route] = locator
  dispatcher.connections.served.update { it + route }
  try {
    awaitCancellation()
  } finally {
    dispatcher.locators.remove(route)
    dispatcher.connections.served.update { it - route }
  }
}

suspend fun <T> withDirectRpcClient(dispatcher: ServerRequestDispatcher, interceptor: RequestInterceptor, body: suspend CoroutineScope.(RpcClient) -> T): T =
  coroutineScope { body(RpcClient(dispatcher, interceptor)) }
