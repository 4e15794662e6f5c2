/*
 * Builds the function that the local fsd runs. It gathers everything a ship launch needs into a
 * ShipLauncherLocalFsdBlock, and that block runs with the LocalFsd it is handed. As a result, the
 * ShipLauncher that reaches the caller's shipLauncherBlock is bound to that fsd.
 */
package fleet.ship

import fleet.codecache.CodeCachePath
import fleet.codecache.ModuleLayerLoader
import fleet.common.license.LicenseClient
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.region.RegionSettings
import fleet.net.HttpClientApi

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * The body that the local fsd runs: it hands a ShipLauncher bound to that LocalFsd to [shipLauncherBlock].
 */
internal fun localFsdBody(
  shipLauncherBlock: suspend CoroutineScope.(ShipLauncher) -> Unit,
  shipBundle: ShipBundle,
  httpClientFn: suspend () -> HttpClient,
  codeCachePaths: List<CodeCachePath>,
  fusMachinery: FusSendMachinery,
  fusDataProvider: FusDataProvider,
  httpClientApi: HttpClientApi,
  regionSettings: RegionSettings,
  licenseClient: LicenseClient,
  machineId: Deferred<String>?,
  versionString: String,
  moduleLayerLoader: ModuleLayerLoader,
): suspend CoroutineScope.(LocalFsd) -> Unit = { localFsd ->
  with(ShipLauncherLocalFsdBlock(
    body = shipLauncherBlock,
    shipBundle = shipBundle,
    httpClientFn = httpClientFn,
    codeCachePaths = codeCachePaths,
    fusMachinery = fusMachinery,
    fusDataProvider = fusDataProvider,
    httpClientApi = httpClientApi,
    regionSettings = regionSettings,
    licenseClient = licenseClient,
    machineId = machineId,
    versionString = versionString,
    moduleLayerLoader = moduleLayerLoader,
  )) {
    // With the block as receiver, this is the block's own invoke; the returned lambda ends when
    // this call returns, so the fsd body lasts as long as that call.
    invoke(localFsd)
  }
}
