package fleet.ship

import fleet.api.HostId
import fleet.util.UID
import fleet.workspace.SharedFsdInstance
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.coroutines.Deferred

/**
 * The local fsd that ships are launched on: its rpc engine, route and host, and the shared fsd instance
 * served at the engine's address.
 */
class LocalFsd(val localRpcEngine: LocalRpcEngine,
               val localFsdRoute: UID,
               val localHostId: HostId,
               val sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>) {
  companion object {
    /**
     * One logger for the class, named from the enclosing class by the empty lambda.
     */
    val logger = KotlinLogging.logger {}
  }
}
