/*
 * Awaits the fsd path, then starts a shared fsd instance with the given log, cache and config
 * directories, ignore list and environment overrides. The instance goes to the continuation
 * through runSharedFsdInstance, whose Consumed result is returned. The start message is logged
 * before the path is awaited.
 */
package fleet.ship

import fleet.util.async.Consumed
import fleet.workspace.SharedFsdInstance
import fleet.workspace.withSharedFsdInstance

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun CoroutineScope.withSharedFsdInstanceHandle(
  fsdPathDeferred: Deferred<Path>,
  logsPath: Path,
  cachesPath: Path,
  configsPath: Path,
  ignores: List<Path>,
  envPatch: Map<String, String>,
  cc: suspend (SharedFsdInstance) -> Consumed,
): Consumed {
  LocalFsd.logger.debug("starting fsd instance")
  val fsdPath = fsdPathDeferred.await()
  return withSharedFsdInstance(logsPath, fsdPath, cachesPath, configsPath, ignores, envPatch) { sharedFsdInstance ->
    runSharedFsdInstance(sharedFsdInstance, cc)
  }
}
