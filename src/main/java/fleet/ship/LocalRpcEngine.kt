package fleet.ship

import java.net.InetSocketAddress

import kotlinx.coroutines.Deferred

/**
 * The local fsd's rpc engine; [realAddress] is the loopback address it is bound at.
 */
class LocalRpcEngine(val realAddress: Deferred<InetSocketAddress>)
