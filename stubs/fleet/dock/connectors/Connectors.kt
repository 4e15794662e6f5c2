// Stand-in for the dock's connectors: path keys, the fsd server's route and the context keys the dock sets.
package fleet.dock.connectors

import fleet.dock.api.DockContextKey
import fleet.util.UID
import kotlinx.coroutines.Deferred

object DockPathKeys {
  const val bundledCodeCachePath = "bundledCodeCache"
  const val codeCachePath = "codeCache"
  const val logsPath = "logs"
  const val cachesPath = "caches"
  const val configPath = "config"
}

object FsdServerParams {
  val FSD_SERVER_ROUTE = UID.fromString("fsd-server")
}

val machineId = DockContextKey<Deferred<String>>("machineId")

val anonymizedMachineIdGenerator = DockContextKey<suspend (String) -> String>("anonymizedMachineIdGenerator")
