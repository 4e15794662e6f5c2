/*
 * Runs the continuation on the shared fsd instance and passes its Consumed result back; the stop
 * message is logged only if the continuation returns normally.
 */
package fleet.ship

import fleet.util.async.Consumed
import fleet.workspace.SharedFsdInstance

internal suspend fun runSharedFsdInstance(
  sharedFsdInstance: SharedFsdInstance,
  cc: suspend (SharedFsdInstance) -> Consumed,
): Consumed {
  val consumed = cc(sharedFsdInstance)
  LocalFsd.logger.debug("fsd instance stopped")
  return consumed
}
