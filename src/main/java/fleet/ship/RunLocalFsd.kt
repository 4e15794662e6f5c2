/*
 * Logs the route, wraps the RPC engine, route, host id and still-unawaited shared instance in a
 * new LocalFsd, then runs the caller's body with it in this scope.
 */
package fleet.ship

import fleet.api.HostId
import fleet.util.UID
import fleet.workspace.SharedFsdInstance

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun CoroutineScope.runLocalFsd(
  localRpcEngine: LocalRpcEngine,
  localFsdRoute: UID,
  localHostId: HostId,
  sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>,
  body: suspend CoroutineScope.(LocalFsd) -> Unit,
) {
  LocalFsd.logger.info { "Local rpc engine started with route ${localFsdRoute}" }
  val localFsd = LocalFsd(localRpcEngine, localFsdRoute, localHostId, sharedFsdInstanceDeferred)
  body(localFsd)
}
