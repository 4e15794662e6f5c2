package fleet.ship

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Runs the [body] with the topology [state] while this connection's own topology follows it.
 */
internal suspend fun LocalConnection.withTopologyFlowConsumer(
  body: suspend CoroutineScope.(StateFlow<Map<UID, Map<ProviderId, Provider>>>) -> Unit,
  state: StateFlow<Map<UID, Map<ProviderId, Provider>>>,
) = coroutineScope {
  // The connection itself is passed as the one whose topology follows the state. coroutineScope
  // returns only after everything launched in it ends.
  withTopologyFlowBody(state, this@withTopologyFlowConsumer) { body(state) }
}
