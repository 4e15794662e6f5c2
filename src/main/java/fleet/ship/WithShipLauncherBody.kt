/*
 * Collects what a ship launcher needs from the coroutine context and the given bundle, then runs
 * shipLauncherBlock as the body of the FUS sending machinery. Dock paths and the dock identity are
 * checked before the code cache is built, and the FUS state flows right after, so a missing
 * element throws IllegalArgumentException before withFusSendMachinery starts. The HTTP client
 * lambda, code cache paths, machine ID deferred and ship version are each shared between the FUS
 * machinery and the launcher block.
 */
package fleet.ship

import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.anonymizedMachineIdGenerator
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.aiFusAllowedStateFlow
import fleet.dock.connectors.fus.mainFusAllowedStateFlow
import fleet.dock.connectors.machineId
import fleet.dock.connectors.region.requireRegionUrlMapper
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import fleet.reporting.fus.impl.withFusSendMachinery
import fleet.tracing.span
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope

/**
 * The proxy provider and body are only forwarded to shipLauncherBlock; neither is called in this
 * function.
 */
internal suspend fun CoroutineScope.withShipLauncherBody(
  shipBundle: ShipBundle,
  httpClientApi: HttpClientApi,
  httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
  body: suspend CoroutineScope.(ShipLauncher) -> Unit
) {
  // DockPaths must be on the context; every path below is resolved through it.
  val paths = requireNotNull(coroutineContext[DockPaths]) {
    "dock paths is missing on the context"
  }

  // A lambda rather than a client, so a client is requested from httpClientApi only when a user
  // calls it; the same lambda feeds the code cache, the FUS machinery and the launcher block.
  val httpClient: suspend () -> HttpClient = { httpClientFor(httpClientApi) }

  // The bundled code cache is read-only, the regular one is writable; missing paths are skipped.
  val codeCachePaths: List<CodeCachePath> = listOfNotNull(
    paths.getPath(DockPathKeys.bundledCodeCachePath)?.let { CodeCachePath(it, writable = false) },
    paths.getPath(DockPathKeys.codeCachePath)?.let { CodeCachePath(it, writable = true) },
  )
  // Fail fast if any of these paths is missing.
  val logsPath = requireNotNull(paths.getPath(DockPathKeys.logsPath)) { "logs path is not set" }
  val cachesPath = requireNotNull(paths.getPath(DockPathKeys.cachesPath)) { "caches path is not set" }
  val configPath = requireNotNull(paths.getPath(DockPathKeys.configPath)) { "config path is not set" }

  val dockIdentity = requireNotNull(coroutineContext[DockIdentity]) {
    "no DockIdentity on coroutine context"
  }

  // The deferred stays null when the context carries no machine ID.
  val machineIdDeferred = coroutineContext[machineId]?.value

  // Parameters are computed only when CodeCache invokes the lambda, so the machine ID is awaited
  // then and not here; a null deferred is passed on unchanged.
  val codeCache = CodeCache(
    httpClient = httpClient,
    paths = codeCachePaths,
    codeCacheParams = { codeCacheParamsFor(machineIdDeferred) },
  )
  // Loader selection is traced under its own span named moduleLayerLoader.
  val moduleLayerLoader = span("moduleLayerLoader") { moduleLayerLoaderFor() }
  // This one value serves as shipVersion for FUS and as versionString for the launcher block.
  val shipVersion = shipBundle.shipBundleDescriptor.version.version

  // Unlike the FUS flows, the anonymized ID generator is optional and stays null when absent.
  val anonymizedMachineIdGenerator = coroutineContext[anonymizedMachineIdGenerator]?.value

  val regionUrlMapper = requireRegionUrlMapper()

  // The FUS state flows are looked up on the current coroutine's context, not on the scope's.
  val mainFusAllowedStateFlow = requireNotNull(
    kotlin.coroutines.coroutineContext[mainFusAllowedStateFlow]?.value
  ) { "must have a MainFusStateFlow in coroutine context" }

  val aiFusAllowedStateFlow = requireNotNull(
    kotlin.coroutines.coroutineContext[aiFusAllowedStateFlow]?.value
  ) { "must have a AiFusStateFlow in coroutine context" }

  // The launcher block is the FUS machinery's body, so it receives the machinery and data provider
  // created there.
  withFusSendMachinery(
    httpClient = httpClient,
    anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
    regionUrlMapper = regionUrlMapper,
    shipVersion = shipVersion,
    fusAllowedStateFlows = mapOf(
      FusApiKind.Main to mainFusAllowedStateFlow,
      FusApiKind.Ai to aiFusAllowedStateFlow,
    ),
    logsPath = cachesPath,
    body = { fusMachinery, fusDataProvider ->
      shipLauncherBlock(
        httpProxyConfigurationProvider = httpProxyConfigurationProvider,
        codeCache = codeCache,
        shipBundle = shipBundle,
        logsPath = logsPath,
        cachesPath = cachesPath,
        configPath = configPath,
        dockIdentity = dockIdentity,
        body = body,
        httpClientFn = httpClient,
        codeCachePaths = codeCachePaths,
        fusMachinery = fusMachinery,
        fusDataProvider = fusDataProvider,
        httpClientApi = httpClientApi,
        machineId = machineIdDeferred,
        versionString = shipVersion,
        moduleLayerLoader = moduleLayerLoader,
      )
    }
  )
}
