package fleet.ship

import fleet.codecache.CodeCache
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.TypedShipLauncher

import kotlinx.coroutines.CoroutineScope

/**
 * The typed launcher launches the ship and runs the body with it; the ship runs for as long as the body.
 */
internal suspend fun shipLaunchBlock(
  typedShipLauncher: TypedShipLauncher<Any?>,
  shipParams: Any?,
  transientShipParams: Map<String, Any>,
  shipId: ShipId,
  localFsd: LocalFsd,
  codeCache: CodeCache,
  moduleLayerLoader: ModuleLayerLoader,
  shipBundle: ShipBundle,
  body: suspend CoroutineScope.(Ship) -> Unit,
) = typedShipLauncher.launch(shipParams, transientShipParams, shipId, localFsd, codeCache, moduleLayerLoader, shipBundle, body)
