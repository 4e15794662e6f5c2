package fleet.ship

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.api.topology.TOPOLOGY_SERVICE_ID
import fleet.api.topology.TopologyApi
import fleet.api.topology.TopologyUpdate
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.connectors.FsdServerParams
import fleet.net.HttpClientApi
import fleet.rpc.remoteApiDescriptor
import fleet.rpc.server.MapServiceLocator
import fleet.rpc.server.ServiceImplementation
import fleet.rpc.server.plus
import fleet.rpc.server.serveRpc
import fleet.util.UID
import fleet.workspace.ServiceCausalityRpcExecutorMiddleware
import fleet.workspace.user.UserInjectorRpcExecutorMiddleware
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * The ship launcher that the dock calls.
 */
object FsdServerShipLauncher {
  val logger = KotlinLogging.logger {}

  /**
   * Runs the [body] with the in-process connection, whose topology is served at the fsd server's route, and a
   * ShipLauncher for the [shipBundle].
   */
  suspend fun withShipLauncher(shipBundle: ShipBundle,
                               httpClientApi: HttpClientApi,
                               settings: Deferred<Map<String, String>>,
                               body: suspend CoroutineScope.(LocalConnection, ShipLauncher) -> Unit) =
    withServerRequestDispatcher { connection ->
      connection.withTopologyApi {
        withShipLauncherBody(shipBundle, httpClientApi, { httpProxyConfigurationFrom(settings) }) { shipLauncher ->
          body(connection, shipLauncher)
        }
      }
    }
}

suspend fun serveTopologyApi(localConnection: LocalConnection, topologyFlow: StateFlow<Map<UID, Map<ProviderId, Provider>>>) : Unit =
  serveRpc(localConnection.requestDispatcher, FsdServerParams.FSD_SERVER_ROUTE,
           MapServiceLocator(mapOf(TOPOLOGY_SERVICE_ID to ServiceImplementation(remoteApiDescriptor<TopologyApi>(), object : TopologyApi {
             override suspend fun subscribe(): Flow<TopologyUpdate> {
               return flow {
                 // Each subscriber keeps its own state starting empty, so its first update is a
                 // Put for every current provider.
                 val currentProviders = LinkedHashSet<ProviderId>()
                 // Merge all per-route provider maps and emit the difference to the last known state
                 topologyFlow.map {
                   // Later route maps override earlier ones when two routes share a ProviderId; an
                   // empty outer map folds to no providers.
                   it.values.fold(mapOf<ProviderId, Provider>()) { a, b ->
                     a + b
                   }
                 }.collect { latestProviders ->
                   val added: Map<ProviderId, Provider> = latestProviders - currentProviders
                   // Only keys are compared, so a provider whose value changes under an existing
                   // id produces no update.
                   val deleted: Set<ProviderId> = currentProviders - latestProviders.keys
                   // Removals go out before puts for the same snapshot.
                   for (providerId in deleted) {
                     emit(TopologyUpdate.Remove(providerId))
                   }
                   for ((providerId, provider) in added) {
                     emit(TopologyUpdate.Put(providerId, provider))
                   }
                   // Updated only after emitting, so the set always matches what this subscriber
                   // has been sent.
                   currentProviders.addAll(added.keys)
                   currentProviders.removeAll(deleted)
                 }
               }
             }
           }))),
           ServiceCausalityRpcExecutorMiddleware + UserInjectorRpcExecutorMiddleware
  )
