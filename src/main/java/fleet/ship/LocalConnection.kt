package fleet.ship

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.ServerRequestDispatcher
import fleet.util.UID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * An in-process connection: what it serves goes through [requestDispatcher], what it calls through [proxy].
 * [topology] holds the latest topology given to [collectTopology].
 */
class LocalConnection(val requestDispatcher: ServerRequestDispatcher,
                      val proxy: ServiceProxy,
                      val activeConnections: ActiveConnections) {
  /**
   * Empty until collectTopology gets its first value.
   */
  private val latestTopology = MutableStateFlow<Map<UID, Map<ProviderId, Provider>>>(emptyMap())
  /**
   * A read-only view, so only collectTopology changes it.
   */
  val topology: StateFlow<Map<UID, Map<ProviderId, Provider>>> get() = latestTopology

  /**
   * Collecting a StateFlow never completes, so this suspends until it is cancelled.
   */
  suspend fun collectTopology(topologyFlow: StateFlow<Map<UID, Map<ProviderId, Provider>>>) {
    // Equal successive maps are conflated, so followers of topology see only changes.
    topologyFlow.collect(latestTopology)
  }
}
