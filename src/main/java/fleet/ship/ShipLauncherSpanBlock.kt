/*
 * Wraps a single ship launch in a tracing scope and delegates the launch itself to
 * ShipLauncherContextBlock. The invoke operator opens a scope named from the ship type and id,
 * then builds a context block from all its fields and invokes it inside that scope, so the
 * decoding span and the ship's run happen within it. It keeps no state of its own and forwards its
 * constructor values unchanged.
 */
package fleet.ship

import fleet.codecache.CodeCachePath
import fleet.codecache.ModuleLayerLoader
import fleet.common.license.LicenseClient
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.region.RegionSettings
import fleet.net.HttpClientApi
import fleet.tracing.spannedScope

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class ShipLauncherSpanBlock(private val shipType: ShipType,
                                     private val shipId: ShipId,
                                     private val shipBundle: ShipBundle,
                                     private val httpClientFn: suspend () -> HttpClient,
                                     private val codeCachePaths: List<CodeCachePath>,
                                     private val fusMachinery: FusSendMachinery,
                                     private val fusDataProvider: FusDataProvider,
                                     private val httpClientApi: HttpClientApi,
                                     private val regionSettings: RegionSettings,
                                     private val licenseClient: LicenseClient,
                                     private val shipParams: ShipParams,
                                     private val machineId: Deferred<String>?,
                                     private val versionString: String,
                                     private val transientShipParams: Map<String, Any>,
                                     private val localFsd: LocalFsd,
                                     private val moduleLayerLoader: ModuleLayerLoader,
                                     private val body: suspend CoroutineScope.(Ship) -> Unit) {
  suspend operator fun invoke() {
    // The name joins the type and id, for example type "editor" and id "42" give "ship
    // editor(42)", so ships of one type get distinct scope names when their ids differ.
    spannedScope("ship ${shipType.type}(${shipId.id})") {
      // Arguments are passed by name, so their order here need not match the
      // ShipLauncherContextBlock constructor; the block is invoked immediately and not kept.
      ShipLauncherContextBlock(
        shipId = shipId,
        shipType = shipType,
        machineId = machineId,
        fusMachinery = fusMachinery,
        fusDataProvider = fusDataProvider,
        shipParams = shipParams,
        transientShipParams = transientShipParams,
        shipBundle = shipBundle,
        localFsd = localFsd,
        httpClientApi = httpClientApi,
        codeCachePaths = codeCachePaths,
        regionSettings = regionSettings,
        moduleLayerLoader = moduleLayerLoader,
        licenseClient = licenseClient,
        body = body,
        httpClientFn = httpClientFn,
        versionString = versionString,
      )()
    }
  }
}
