/*
 * Binds a LocalFsd to a set of shared launch dependencies by building one ShipLauncherImpl and
 * passing it to a caller-supplied body. The invoke operator is an extension on CoroutineScope, so
 * it can only be called with a scope in receiver position, and that same scope becomes the body's
 * receiver.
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

internal class ShipLauncherLocalFsdBlock(private val body: suspend CoroutineScope.(ShipLauncher) -> Unit,
                                         private val shipBundle: ShipBundle,
                                         private val httpClientFn: suspend () -> HttpClient,
                                         private val codeCachePaths: List<CodeCachePath>,
                                         private val fusMachinery: FusSendMachinery,
                                         private val fusDataProvider: FusDataProvider,
                                         private val httpClientApi: HttpClientApi,
                                         private val regionSettings: RegionSettings,
                                         private val licenseClient: LicenseClient,
                                         private val machineId: Deferred<String>?,
                                         private val versionString: String,
                                         private val moduleLayerLoader: ModuleLayerLoader) {
  suspend operator fun CoroutineScope.invoke(localFsd: LocalFsd) {
    // A new launcher is built on every invocation, so each LocalFsd passed in gets its own
    // ShipLauncherImpl, while the other fields are reused unchanged.
    val shipLauncher = ShipLauncherImpl(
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
      localFsd = localFsd,
      moduleLayerLoader = moduleLayerLoader
    )

    // The launcher is only handed to the body here; constructing it starts no ship, which happens
    // only when the body calls withShip on it.
    body(shipLauncher)
  }
}
