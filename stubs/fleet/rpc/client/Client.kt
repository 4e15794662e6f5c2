// Stand-in for the platform's RPC client: in-process, it finds each call's implementation at the dispatcher.
package fleet.rpc.client

import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.server.ServerRequestDispatcher
import fleet.util.UID

interface RequestInterceptor

class RpcClient(val dispatcher: ServerRequestDispatcher, val interceptor: RequestInterceptor)

fun interface RpcHandlerFactory {
  fun handler(route: UID, descriptor: RemoteApiDescriptor<*>): Any
}

fun RpcClient.asHandlerFactory() = RpcHandlerFactory { route, descriptor -> dispatcher.implementation(route, descriptor) }
