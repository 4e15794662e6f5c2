// Stand-in for the platform's RPC descriptors: an API is known by its interface.
package fleet.rpc

import kotlin.reflect.KClass

data class RemoteApiDescriptor<T : Any>(val api: KClass<T>)

inline fun <reified T : Any> remoteApiDescriptor() = RemoteApiDescriptor(T::class)
