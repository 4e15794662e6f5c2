package fleet.ship

import fleet.codecache.CodeCache
import fleet.dock.api.ShipBundle

import java.nio.file.Path

/**
 * Finds the bundle's fsd executable in the code cache; the local fsd is started from this path.
 */
internal fun warmUpCodeCache(codeCache: CodeCache, shipBundle: ShipBundle): Path = codeCache.resolve(shipBundle.fsdName)
