/*
 * Turns local fsd serving into a resource and starts it with async(). The handle stays held by use
 * while runLocalFsd runs the body against a new LocalFsd on the same engine, route and shared
 * instance.
 */
package fleet.ship

import fleet.api.HostId
import fleet.util.UID
import fleet.util.async.async
import fleet.util.async.resource
import fleet.workspace.SharedFsdInstance

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun CoroutineScope.serveLocalRpcEngine(
  localRpcEngine: LocalRpcEngine,
  sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>,
  localHostId: HostId,
  localFsdRoute: UID,
  body: suspend CoroutineScope.(LocalFsd) -> Unit,
) = resource<Unit> { cc ->
  serveLocalFsd(sharedFsdInstanceDeferred, localRpcEngine, localHostId, localFsdRoute, cc)
}.async().use {
  runLocalFsd(localRpcEngine, localFsdRoute, localHostId, sharedFsdInstanceDeferred, body)
}
