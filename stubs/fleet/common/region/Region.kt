// Stand-in for the platform's region context element.
package fleet.common.region

import fleet.dock.connectors.region.RegionSettings
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class RegionSettingsContextElement(val regionSettings: RegionSettings) : AbstractCoroutineContextElement(RegionSettingsContextElement) {
  companion object Key : CoroutineContext.Key<RegionSettingsContextElement>
}
