/*
 * Starts a local ship launcher by resolving region settings, creating a license client and warming
 * the code cache before handing control to a local host. The steps nest, so each later step runs
 * inside the scope of the earlier ones. The caller's body gets the ShipLauncher only through
 * localFsdBody, which receives every collaborator passed in here.
 */
package fleet.ship

import fleet.api.HostId
import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockIdentity
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.region.contextRegionSettingsOrFallback
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import fleet.tracing.spannedScope
import fleet.util.UID
import fleet.util.async.use

import io.ktor.client.HttpClient

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Returns whatever withLocalFsd returns. Cache warm-up starts in async and is not awaited here;
 * withLocalFsd gets its Deferred instead. The local host id adds "-local" to the dock's host id,
 * so a hostId of abc becomes abc-local before UID.fromString parses it.
 */
internal suspend fun CoroutineScope.shipLauncherBlock(
  httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
  codeCache: CodeCache,
  shipBundle: ShipBundle,
  logsPath: Path,
  cachesPath: Path,
  configPath: Path,
  dockIdentity: DockIdentity,
  body: suspend CoroutineScope.(ShipLauncher) -> Unit,
  httpClientFn: suspend () -> HttpClient,
  codeCachePaths: List<CodeCachePath>,
  fusMachinery: FusSendMachinery,
  fusDataProvider: FusDataProvider,
  httpClientApi: HttpClientApi,
  machineId: Deferred<String>?,
  versionString: String,
  moduleLayerLoader: ModuleLayerLoader,
) = spannedScope("contextRegionSettingsOrFallback") {
  // Region settings are resolved once, before the license client exists, and reach the ship only
  // through localFsdBody.
  contextRegionSettingsOrFallback()
}.let { regionSettings ->
  spannedScope("licenseClient") {
    // The license client is built with the proxy provider and held by use for the rest of the
    // block.
    licenseClientBlock(httpProxyConfigurationProvider)
  }.use { licenseClient ->
    async { warmUpCodeCache(codeCache, shipBundle) }.use { fsdPathDeferred ->
      withLocalFsd(
        fsdPathDeferred = fsdPathDeferred,
        logsPath = logsPath,
        cachesPath = cachesPath,
        configPath = configPath,
        clientLogsAndCachesDirs = listOf(logsPath, cachesPath),
        hostId = HostId(UID.fromString("${dockIdentity.hostId}-local")),
        fsdBody = localFsdBody(
          shipLauncherBlock = body,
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
        ),
      )
    }
  }
}
