/*
 * Awaits the shared fsd instance first and then the local engine's real address, so serving starts
 * only once both exist. It serves that instance at the address under the given host id and route,
 * and runs the continuation inside the serving block.
 */
package fleet.ship

import fleet.api.HostId
import fleet.util.UID
import fleet.util.async.Consumed
import fleet.workspace.SharedFsdInstance
import fleet.workspace.withFsdInstanceServing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun CoroutineScope.serveLocalFsd(
  sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>,
  localRpcEngine: LocalRpcEngine,
  localHostId: HostId,
  localFsdRoute: UID,
  cc: suspend (Unit) -> Consumed,
): Consumed {
  val sharedFsdInstance = sharedFsdInstanceDeferred.await()
  val address = localRpcEngine.realAddress.await()
  return withFsdInstanceServing(sharedFsdInstance, address, localHostId, localFsdRoute, true, "fsdaemon(local)") {
    serveBody(cc)
  }
}
