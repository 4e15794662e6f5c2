/*
 * Launches one ship of a given type from a bundle and hands the resulting Ship to a
 * caller-supplied body. The invoke operator resolves the typed launcher, decodes the ship
 * parameters against it inside a tracing span, and builds a CodeCache whose signing checker is
 * derived from the machine id and version string. It then enters a coroutine context carrying the
 * FUS, HTTP, region and license elements and runs shipLaunchBlock there, so everything the ship
 * does, including the body, sees those elements.
 */
package fleet.ship

import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.codecache.ModuleLayerLoader
import fleet.common.license.LicenseClient
import fleet.common.license.LicenseClientContextElement
import fleet.common.region.RegionSettingsContextElement
import fleet.dock.api.DockContextElement
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.fus.fusDataProviderContextKey
import fleet.dock.connectors.fus.fusSendMachineryContextKey
import fleet.dock.connectors.region.RegionSettings
import fleet.net.HttpClientApi
import fleet.tracing.span

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

internal class ShipLauncherContextBlock(private val shipBundle: ShipBundle,
                                        private val shipType: ShipType,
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
                                        private val shipId: ShipId,
                                        private val localFsd: LocalFsd,
                                        private val moduleLayerLoader: ModuleLayerLoader,
                                        private val body: suspend CoroutineScope.(Ship) -> Unit) {
  suspend operator fun invoke() {
    // The launcher is resolved first because both parameter decoding and shipLaunchBlock need it;
    // if this call throws, the launch ends before any code cache or context is built.
    val typedShipLauncher = findLauncher(shipBundle, shipType)

    val config = span("decode shipParams") {
      decodeShipParamsConfig(typedShipLauncher, shipParams)
    }

    // A new cache is created for every launch and passed to shipLaunchBlock; machineId may be null
    // and is forwarded unchanged to the checker factory.
    val shipSignedCodeCache = CodeCache(
      httpClientFn = httpClientFn,
      codeCachePaths = codeCachePaths,
      codeSigningChecker = shipSignedCodeCacheFn(machineId, versionString),
    )

    // The ship runs with FUS, HTTP, region and license services available in its context.
    withContext(
      DockContextElement(fusSendMachineryContextKey, fusMachinery) +
      DockContextElement(fusDataProviderContextKey, fusDataProvider) +
      httpClientApi +
      RegionSettingsContextElement(regionSettings) +
      LicenseClientContextElement(licenseClient),
    ) {
      // withContext suspends until this call returns, so the ship runs entirely within the added
      // elements, and they are dropped once it finishes or throws.
      shipLaunchBlock(
        typedShipLauncher = typedShipLauncher,
        shipParams = config,
        transientShipParams = transientShipParams,
        shipId = shipId,
        localFsd = localFsd,
        codeCache = shipSignedCodeCache,
        moduleLayerLoader = moduleLayerLoader,
        shipBundle = shipBundle
      ) {
        // Forwards the Ship given to this lambda to the caller's body.
        body(it)
      }
    }
  }
}
