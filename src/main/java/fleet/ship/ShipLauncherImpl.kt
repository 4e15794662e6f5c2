/*
 * Implements ShipLauncher by holding the launch dependencies that do not vary per call and, on
 * each withShip, assembling and running a fresh ShipLauncherSpanBlock. Each call goes through
 * three layers in order: a local-storage prefix keyed by the ship id, a tracing scope named after
 * the ship, and the context block that actually launches it. The constructor fields are shared by
 * all ships started from one instance, while type, params, transient params, id and body vary per
 * call.
 */
package fleet.ship

import fleet.codecache.CodeCachePath
import fleet.codecache.ModuleLayerLoader
import fleet.common.license.LicenseClient
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.region.RegionSettings
import fleet.net.HttpClientApi

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class ShipLauncherImpl(private val shipBundle: ShipBundle,
                                private val httpClientFn: suspend () -> HttpClient,
                                private val codeCachePaths: List<CodeCachePath>,
                                private val fusMachinery: FusSendMachinery,
                                private val fusDataProvider: FusDataProvider,
                                private val httpClientApi: HttpClientApi,
                                private val regionSettings: RegionSettings,
                                private val licenseClient: LicenseClient,
                                private val machineId: Deferred<String>?,
                                private val versionString: String,
                                private val localFsd: LocalFsd,
                                private val moduleLayerLoader: ModuleLayerLoader) : ShipLauncher {
  /**
   * The span block is built and invoked inside the prefix block, so the prefix covers the whole
   * tracing scope and launch; two calls with the same shipId use the same prefix.
   */
  override suspend fun withShip(shipType: ShipType, shipParams: ShipParams, transientShipParams: Map<String, Any>, shipId: ShipId, body: suspend CoroutineScope.(Ship) -> Unit) {
    // Local storage of each ship is namespaced by its id.
    LocalStorage.withPrefix(shipId.id) {
      ShipLauncherSpanBlock(
        shipType = shipType,
        shipId = shipId,
        shipBundle = shipBundle,
        httpClientFn = httpClientFn,
        codeCachePaths = codeCachePaths,
        fusMachinery = fusMachinery,
        fusDataProvider = fusDataProvider,
        httpClientApi = httpClientApi,
        regionSettings = regionSettings,
        licenseClient = licenseClient,
        shipParams = shipParams,
        machineId = machineId,
        versionString = versionString,
        transientShipParams = transientShipParams,
        localFsd = localFsd,
        moduleLayerLoader = moduleLayerLoader,
        body = body,
      )()
    }
  }
}
