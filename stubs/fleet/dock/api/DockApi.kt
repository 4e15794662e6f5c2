// Stand-in for the dock's API: its context elements, local storage, ships and their launchers.
package fleet.dock.api

import fleet.codecache.CodeCache
import fleet.codecache.ModuleLayerLoader
import fleet.ship.LocalFsd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class DockContextKey<T>(val name: String) : CoroutineContext.Key<DockContextElement<T>>

data class DockContextElement<T>(override val key: DockContextKey<T>, val value: T) : CoroutineContext.Element

data class DockIdentity(val hostId: String) : AbstractCoroutineContextElement(DockIdentity) {
  companion object Key : CoroutineContext.Key<DockIdentity>
}

class DockPaths(private val paths: Map<String, Path>) : AbstractCoroutineContextElement(DockPaths) {
  companion object Key : CoroutineContext.Key<DockPaths>

  fun getPath(key: String): Path? = paths[key]
}

/**
 * The prefix under which the code running in this context keeps its local storage.
 */
class LocalStorage(val prefix: String) : AbstractCoroutineContextElement(LocalStorage) {
  companion object Key : CoroutineContext.Key<LocalStorage> {
    suspend fun <T> withPrefix(prefix: String, body: suspend CoroutineScope.() -> T): T =
      withContext(LocalStorage((currentCoroutineContext()[LocalStorage]?.prefix ?: "") + "$prefix/"), body)
  }
}

interface Ship

data class ShipId(val id: String)

data class ShipType(val type: String)

data class ShipParams(val json: String)

data class ShipVersion(val version: String)

class ShipBundleDescriptor(val version: ShipVersion)

/**
 * A bundle of ships: its fsd executable, found by [fsdName] in the code cache, and a launcher for each ship type.
 */
class ShipBundle(val shipBundleDescriptor: ShipBundleDescriptor, val fsdName: String, val launchers: Map<ShipType, TypedShipLauncher<*>>)

interface ShipLauncher {
  suspend fun withShip(shipType: ShipType, shipParams: ShipParams, transientShipParams: Map<String, Any>, shipId: ShipId, body: suspend CoroutineScope.(Ship) -> Unit)
}

/**
 * Launches the ships of one type, whose params decode with [configSerializer], and runs the body for as long as the ship runs.
 */
interface TypedShipLauncher<Config> {
  val configSerializer: KSerializer<Config>

  suspend fun launch(
    config: Config,
    transientShipParams: Map<String, Any>,
    shipId: ShipId,
    localFsd: LocalFsd,
    codeCache: CodeCache,
    moduleLayerLoader: ModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit,
  )
}
