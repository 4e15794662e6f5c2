/*
 * Asks codeCacheParams for parameters from an optional deferred machine ID, passing no shared
 * cache path.
 */
package fleet.ship

import fleet.codecache.codeCacheParams
import kotlinx.coroutines.Deferred

internal suspend fun codeCacheParamsFor(machineIdDeferred: Deferred<String>?): Map<String, String> =
  codeCacheParams(machineIdDeferred = machineIdDeferred, sharedCodeCachePath = null)
