package fleet.ship

import fleet.api.HostId
import fleet.util.async.async
import fleet.util.async.resource
import fleet.workspace.SharedFsdInstance

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Returns when startLocalFsd returns, after fsdBody has ended. The shared instance is handed the
 * empty map as its extra argument.
 */
internal suspend fun CoroutineScope.withLocalFsd(
  fsdPathDeferred: Deferred<Path>,
  logsPath: Path,
  cachesPath: Path,
  configPath: Path,
  clientLogsAndCachesDirs: List<Path>,
  hostId: HostId,
  fsdBody: suspend CoroutineScope.(LocalFsd) -> Unit,
) = resource<SharedFsdInstance> { cc ->
  withSharedFsdInstanceHandle(fsdPathDeferred, logsPath, cachesPath, configPath, clientLogsAndCachesDirs, emptyMap(), cc)
}.async().use { sharedFsdInstanceDeferred ->
  // The shared instance starts alongside the local fsd, which awaits it only where it needs it; it is
  // released when use returns.
  startLocalFsd(hostId, fsdBody, sharedFsdInstanceDeferred)
}
