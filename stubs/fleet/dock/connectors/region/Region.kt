// Stand-in for the dock's region settings and region URL mapper.
package fleet.dock.connectors.region

import fleet.common.region.RegionSettingsContextElement
import fleet.dock.api.DockContextKey
import kotlinx.coroutines.currentCoroutineContext

data class RegionSettings(val region: String)

typealias RegionUrlMapper = (String) -> String

val regionUrlMapper = DockContextKey<RegionUrlMapper>("regionUrlMapper")

suspend fun requireRegionUrlMapper(): RegionUrlMapper =
  requireNotNull(currentCoroutineContext()[regionUrlMapper]?.value) { "no region URL mapper on the context" }

suspend fun contextRegionSettingsOrFallback(): RegionSettings =
  currentCoroutineContext()[RegionSettingsContextElement]?.regionSettings ?: RegionSettings("default")
