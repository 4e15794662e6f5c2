/*
 * Runs the given body in this scope while a launched child coroutine has the local connection
 * collect the topology flow, wrapping the body in use on that job.
 */
package fleet.ship

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.util.UID
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.withTopologyFlowBody(
    topologyFlow: StateFlow<Map<UID, Map<ProviderId, Provider>>>,
    localConnection: LocalConnection,
    body: suspend CoroutineScope.() -> Unit,
) {
    val job = launch {
        localConnection.collectTopology(topologyFlow)
    }
    job.use { body() }
}
