/*
 * Creates the local RPC engine and serves a local fsd through it while body runs. It logs at debug
 * before the engine starts and after its block returns.
 */
package fleet.ship

import fleet.api.HostId
import fleet.util.UID
import fleet.workspace.SharedFsdInstance

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

suspend fun CoroutineScope.startLocalFsd(
  localHostId: HostId,
  body: suspend CoroutineScope.(LocalFsd) -> Unit,
  sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>,
) {
  LocalFsd.logger.debug("starting local rpc engine")

  // The random route is passed to both the serving side and the LocalFsd, so both refer to the
  // same route.
  val localFsdRoute = UID.random()

  withLocalRpcEngine(0) { rpcEngineHandle ->
    serveLocalRpcEngine(rpcEngineHandle, sharedFsdInstanceDeferred, localHostId, localFsdRoute, body)
  }

  // Reached only when the engine block completes without throwing.
  LocalFsd.logger.debug("local rpc engine stopped")
}
