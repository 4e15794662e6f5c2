package fleet.ship

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.util.UID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Follows the routes this connection serves: each new route gets a job in [routeSupervisor] that keeps its
 * providers in [state]; a route that goes has its job cancelled and its providers dropped.
 */
internal suspend fun LocalConnection.withTopologyFlowUpdates(
  topologyJobs: MutableMap<UID, Job>,
  routeSupervisor: CoroutineScope,
  state: MutableStateFlow<Map<UID, Map<ProviderId, Provider>>>,
) {
  // Each set of routes is handled fully before the next one, so a slow cancelAndJoin delays the
  // following set.
  activeConnections.routes.collect { routes ->
    for (route in routes - topologyJobs.keys) {
      // Launched in routeSupervisor rather than here, so a route's job ends apart from this
      // collection.
      topologyJobs[route] = routeSupervisor.launch {
        try {
          proxy.providerFlow(route).collect { providers -> state.update { it + (route to providers) } }
        }
        catch (e: CancellationException) {
          // Rethrown so that cancelling a removed route ends its job and is not logged as a
          // missing topology.
          throw e
        }
        catch (e: Exception) {
          // A route without a topology endpoint, such as the server's own, or whose endpoint fails, leaves the
          // other routes alone.
          FsdServerShipLauncher.logger.info { "No topology from route $route: $e" }
        }
      }
    }
    // The difference is a new set, so removing from topologyJobs while iterating is allowed.
    for (route in topologyJobs.keys - routes) {
      // The job is joined before its providers are dropped, so a late update cannot put the route
      // back after removal.
      topologyJobs.remove(route)?.cancelAndJoin()
      state.update { it - route }
    }
  }
}
