// Stand-in for the platform's service proxies: each call goes to what is served at the route when it is made.
package fleet.rpc.client.proxy

import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.RpcHandlerFactory
import fleet.util.UID
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap

interface ServiceProxy {
  fun <T : Any> proxy(descriptor: RemoteApiDescriptor<T>, route: UID): T
}

// No tracer here: calls go through untraced.
fun RpcHandlerFactory.tracing(): RpcHandlerFactory = this

fun RpcHandlerFactory.serviceProxy() = object : ServiceProxy {
  override fun <T : Any> proxy(descriptor: RemoteApiDescriptor<T>, route: UID): T =
    descriptor.api.java.cast(Proxy.newProxyInstance(descriptor.api.java.classLoader, arrayOf(descriptor.api.java)) { _, method, args ->
      try {
        method.invoke(handler(route, descriptor), *args.orEmpty())
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
    })
}

fun ServiceProxy.caching() = object : ServiceProxy {
  private val proxies = ConcurrentHashMap<Pair<RemoteApiDescriptor<*>, UID>, Any>()

  override fun <T : Any> proxy(descriptor: RemoteApiDescriptor<T>, route: UID): T =
    descriptor.api.java.cast(proxies.getOrPut(descriptor to route) { this@caching.proxy(descriptor, route) })
}
