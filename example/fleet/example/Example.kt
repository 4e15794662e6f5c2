// The dock's part, as a command-line example: it sets up the context that the dock owns, launches a ship for
// each TYPE:ID:JSON argument, serves each ship's topology endpoint while the ship runs, and prints what each
// ship was launched with and the topology updates served at the fsd server's route.
package fleet.example

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.api.topology.TopologyApi
import fleet.api.topology.TopologyEndpointApi
import fleet.codecache.CodeCache
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipBundleDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.api.ShipVersion
import fleet.dock.api.TypedShipLauncher
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.FsdServerParams
import fleet.dock.connectors.fus.aiFusAllowedStateFlow
import fleet.dock.connectors.fus.mainFusAllowedStateFlow
import fleet.dock.connectors.machineId
import fleet.dock.connectors.region.regionUrlMapper
import fleet.net.HttpClientApi
import fleet.rpc.remoteApiDescriptor
import fleet.rpc.server.MapServiceLocator
import fleet.rpc.server.ServiceImplementation
import fleet.rpc.server.plus
import fleet.rpc.server.serveRpc
import fleet.ship.FsdServerShipLauncher
import fleet.ship.LocalFsd
import fleet.util.UID
import fleet.workspace.ServiceCausalityRpcExecutorMiddleware
import fleet.workspace.user.UserInjectorRpcExecutorMiddleware
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import java.nio.file.Files

/**
 * Config of the editor ship type, decoded from the JSON part of an editor argument.
 */
@Serializable
data class EditorConfig(val file: String)

/**
 * A JSON without columns gets 80, so terminal:t1:{"shell":"sh"} launches with TerminalConfig("sh",
 * 80).
 */
@Serializable
data class TerminalConfig(val shell: String, val columns: Int = 80)

/**
 * The ship is its own topology endpoint: main serves it at the ship's route, and it reports one
 * provider, keyed by the ship id.
 */
class ExampleShip(val shipId: ShipId, val config: Any?, val localFsd: LocalFsd) : Ship, TopologyEndpointApi {
  override suspend fun description() = "ship ${shipId.id}"
  override suspend fun providerIds() = flowOf(setOf(ProviderId(shipId.id)))
  /**
   * Answers any provider id with a description built from the config and the awaited local fsd
   * address.
   */
  override suspend fun provider(providerId: ProviderId) = Provider("$config on ${localFsd.localRpcEngine.realAddress.await()}")
}

/**
 * One class serves both ship types; the serializer it is built with fixes the config type that the
 * JSON decodes into.
 */
class ExampleLauncher<Config>(override val configSerializer: KSerializer<Config>) : TypedShipLauncher<Config> {
  override suspend fun launch(config: Config, transientShipParams: Map<String, Any>, shipId: ShipId, localFsd: LocalFsd, codeCache: CodeCache,
                              moduleLayerLoader: ModuleLayerLoader, shipBundle: ShipBundle, body: suspend CoroutineScope.(Ship) -> Unit) {
    println("ship ${shipId.id}: params $config, local fsd bound at ${localFsd.localRpcEngine.realAddress.await()}, route ${localFsd.localFsdRoute}")
    // Returns only when the body and everything it started are done, so the ship lasts as long as
    // the body.
    coroutineScope { body(ExampleShip(shipId, config, localFsd)) }
  }
}

fun main(args: Array<String>) {
  val work = Files.createTempDirectory("dock")
  // Each of the four dock path keys gets its own directory under the temporary one.
  val paths = listOf(DockPathKeys.bundledCodeCachePath, DockPathKeys.logsPath, DockPathKeys.cachesPath, DockPathKeys.configPath)
    .associateWith { Files.createDirectories(work.resolve(it)) }
  // An empty fsd file, so the bundle's fsd name resolves in the bundled code cache; without it the
  // launcher fails.
  Files.writeString(paths.getValue(DockPathKeys.bundledCodeCachePath).resolve("fsd"), "")
  val shipBundle = ShipBundle(ShipBundleDescriptor(ShipVersion("1.0")), "fsd", mapOf(
    ShipType("editor") to ExampleLauncher(EditorConfig.serializer()),
    ShipType("terminal") to ExampleLauncher(TerminalConfig.serializer()),
  ))
  // The launcher fails without the paths, the identity or either fus flow; both fus flows start
  // disabled, and the region mapper keeps each url unchanged.
  val dockContext = DockPaths(paths) + DockIdentity("dock") +
                    DockContextElement(machineId, CompletableDeferred("example-machine")) +
                    DockContextElement(mainFusAllowedStateFlow, MutableStateFlow(false)) +
                    DockContextElement(aiFusAllowedStateFlow, MutableStateFlow(false)) +
                    DockContextElement(regionUrlMapper) { url: String -> url }
  runBlocking(dockContext) {
    FsdServerShipLauncher.withShipLauncher(shipBundle, HttpClientApi { HttpClient(Java) }, CompletableDeferred(emptyMap())) { connection, shipLauncher ->
      val topology = connection.proxy.proxy(remoteApiDescriptor<TopologyApi>(), FsdServerParams.FSD_SERVER_ROUTE)
      // Prints each Put or Remove, apart from the ships, until it is cancelled at the end.
      val updates = launch { topology.subscribe().collect { println("topology: $it") } }
      args.map { request ->
        launch {
          try {
            // limit 3 keeps colons inside the JSON: terminal:t1:{"shell":"sh","columns":100} gives
            // terminal, t1 and the whole object; fewer than three parts throws here.
            val (type, id, json) = request.split(":", limit = 3)
            shipLauncher.withShip(ShipType(type), ShipParams(json), emptyMap(), ShipId(id)) { ship ->
              // The ship's endpoint is served for as long as the ship runs.
              withTimeoutOrNull(1000) {
                // The ship's id, read as a UID, is the route it is served at.
                serveRpc(connection.requestDispatcher, UID.fromString(id),
                         MapServiceLocator(mapOf("topologyEndpoint" to ServiceImplementation(remoteApiDescriptor<TopologyEndpointApi>(), ship))),
                         ServiceCausalityRpcExecutorMiddleware + UserInjectorRpcExecutorMiddleware)
              }
            }
          }
          catch (e: Exception) {
            // An unknown type, undecodable params or a malformed argument fails that ship alone.
            println("error: $request: ${e.message}")
          }
        }
      }.joinAll()
      // Leaves time for the updates that follow the ships' end to be printed.
      delay(500)
      // As a child of this scope, the collector would otherwise keep withShipLauncher from
      // returning.
      updates.cancel()
    }
  }
}
