/*
 * Wires an in-process RPC connection, a topology stream and a ship launcher together for the dock.
 * withShipLauncher nests three scopes in order: withServerRequestDispatcher builds a dispatcher
 * and a direct client into a LocalConnection, withTopologyApi keeps a per-route provider StateFlow
 * filled while its body runs, and withShipLauncherBody hands the body a ShipLauncher.
 * serveTopologyApi turns such a StateFlow into Put and Remove updates on the fsd server route, and
 * providerFlow reads the providers of one route through its endpoint proxy.
 */
package fleet.ship

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.api.topology.TOPOLOGY_SERVICE_ID
import fleet.api.topology.TopologyApi
import fleet.api.topology.TopologyUpdate
import fleet.common.ClientCausalityRequestInterceptor
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.connectors.FsdServerParams
import fleet.net.HttpClientApi
import fleet.rpc.client.asHandlerFactory
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.client.proxy.caching
import fleet.rpc.client.proxy.serviceProxy
import fleet.rpc.client.proxy.tracing
import fleet.rpc.remoteApiDescriptor
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.MapServiceLocator
import fleet.rpc.server.ServerRequestDispatcher
import fleet.rpc.server.ServiceImplementation
import fleet.rpc.server.plus
import fleet.rpc.server.serveRpc
import fleet.rpc.server.withDirectRpcClient
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.UID
import fleet.util.async.use
import fleet.util.async.withSupervisor
import fleet.util.withoutCausality
import fleet.workspace.ServiceCausalityRpcExecutorMiddleware
import fleet.workspace.user.UserInjectorRpcExecutorMiddleware
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * The ship launcher that the dock calls.
 */
object FsdServerShipLauncher {
  /**
   * Public so that top-level functions such as providerFlow can log through it.
   */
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
        // Passed as a lambda, so the settings Deferred is only read when the launcher code invokes
        // it.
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
                 // Each subscribe call owns its own set, so a new subscriber first receives a Put
                 // for every provider already present.
                 val currentProviders = LinkedHashSet<ProviderId>()
                 // Merge all per-route provider maps and emit the difference to the last known state
                 topologyFlow.map {
                   // Merges the per-route maps; on a duplicate ProviderId the map later in
                   // iteration order wins, e.g. {p1 to x} then {p1 to y} gives {p1 to y}.
                   it.values.fold(mapOf<ProviderId, Provider>()) { a, b ->
                     a + b
                   }
                 }.collect { latestProviders ->
                   val added: Map<ProviderId, Provider> = latestProviders - currentProviders
                   val deleted: Set<ProviderId> = currentProviders - latestProviders.keys
                   // Removals are emitted before additions for each state.
                   for (providerId in deleted) {
                     emit(TopologyUpdate.Remove(providerId))
                   }
                   for ((providerId, provider) in added) {
                     emit(TopologyUpdate.Put(providerId, provider))
                   }
                   // The known set is updated only after emitting, so it matches what this
                   // subscriber has been sent.
                   currentProviders.addAll(added.keys)
                   currentProviders.removeAll(deleted)
                 }
               }
             }
           }))),
           ServiceCausalityRpcExecutorMiddleware + UserInjectorRpcExecutorMiddleware
  )

/**
 * Json that pretty-prints its output and skips unknown keys when decoding.
 */
val pprintJson = Json {
  prettyPrint = true
  ignoreUnknownKeys = true
}

/**
 * Runs the [body] with a [LocalConnection] backed by an in-process RPC client
 */
suspend fun withServerRequestDispatcher(body: suspend CoroutineScope.(LocalConnection) -> Unit) {
  spannedScope("withServerRequestDispatcher") {
    // The same ActiveConnections instance goes to both the dispatcher and the LocalConnection.
    val connections = ActiveConnections()
    val dispatcher = ServerRequestDispatcher(connections)
    // The client sends requests straight to this dispatcher in process, with causality attached by
    // the interceptor. The proxy is layered as handler factory, tracing, service proxy, then
    // caching.
    withDirectRpcClient(
      dispatcher = dispatcher,
      interceptor = ClientCausalityRequestInterceptor
    ) { rpcClient ->
      val serviceProxy = rpcClient
        .asHandlerFactory()
        .tracing()
        .serviceProxy()
        .caching()
      val localConnection = LocalConnection(
        requestDispatcher = dispatcher,
        proxy = serviceProxy,
        activeConnections = connections
      )
      // The body runs inside the client block, with that block's scope as its receiver.
      body.invoke(this, localConnection)
    }
  }
}

/**
 * Runs the [body] while the topology of this connection is being collected
 */
suspend fun LocalConnection.withTopologyApi(body: suspend CoroutineScope.() -> Unit) {
  spannedScope("withTopologyApi") {
    // Captures the LocalConnection receiver, because inside spannedScope `this` is the coroutine
    // scope.
    val connection = this@withTopologyApi
    withTopologyFlow { topology ->
      withTopologyApiBlock(connection, topology, body)
    }
  }
}

/**
 * Runs the [body] with a [StateFlow] that captures current topology
 */
private suspend fun LocalConnection.withTopologyFlow(body: suspend CoroutineScope.(StateFlow<Map<UID, Map<ProviderId, Provider>>>) -> Unit) {
  // routeSupervisor, the jobs map and the state are handed only to the updates function; the body
  // sees only the state.
  withSupervisor { routeSupervisor ->
    val state = MutableStateFlow<Map<UID, Map<ProviderId, Provider>>>(emptyMap())
    // Keyed by route UID; only the updates job receives it.
    val topologyJobs = mutableMapOf<UID, Job>()

    // The update loop is launched before the consumer runs, so the state can fill while the body
    // works; use ties this job to the consumer block.
    launch {
      withTopologyFlowUpdates(topologyJobs, routeSupervisor, state)
    }.use {
      withTopologyFlowConsumer(body, state)
    }
  }
}

fun ServiceProxy.providerFlow(route: UID): Flow<Map<ProviderId, Provider>> =
  channelFlow {
    FsdServerShipLauncher.logger.info { "Collecting topology from route $route" }
    val endpointProxy = span("TopologyEndpointApi proxy") {
      providerEndpointProxy(route)
    }
    // The description and known-provider calls are made without causality.
    val endpointDescription = withoutCausality {
      providerEndpointDescription(endpointProxy)
    }
    FsdServerShipLauncher.logger.info { "Endpoint description for route $route: $endpointDescription" }
    // Kept across emissions of topologyState and shared with every collector call.
    val knownProviders = mutableMapOf<ProviderId, Provider>()
    val topologyState = withoutCausality {
      providerKnownProviders(endpointProxy)
    }
    // collectLatest cancels the collector still working on an older state when a newer one
    // arrives.
    topologyState.collectLatest(providerCollector(knownProviders, this, route, endpointProxy, endpointDescription))
  }
