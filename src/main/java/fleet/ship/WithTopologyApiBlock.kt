package fleet.ship

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.util.UID
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Serves the topology API while the [body] runs. Started undispatched, so it is served before the body starts.
 */
internal suspend fun CoroutineScope.withTopologyApiBlock(
  connection: LocalConnection,
  topology: StateFlow<Map<UID, Map<ProviderId, Provider>>>,
  body: suspend CoroutineScope.() -> Unit,
) = launch(start = CoroutineStart.UNDISPATCHED) {
  // Runs up to its first suspension before body starts, so the API is being served by then.
  serveTopologyApi(connection, topology)
}.use {
  body()
}
