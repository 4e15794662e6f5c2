/*
 * Picks the test module layer loader in Fleet test mode, else the production one.
 */
package fleet.ship

import fleet.codecache.ModuleLayerLoader
import fleet.preferences.isFleetTestMode

internal fun moduleLayerLoaderFor(): ModuleLayerLoader =
  if (isFleetTestMode()) ModuleLayerLoader.test else ModuleLayerLoader.production()
