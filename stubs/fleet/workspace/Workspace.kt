// Stand-in for the workspace's fsd handling: the fsd daemon is another program and is not run here; an instance
// records what it was started with, and the address, host and route it is served at while it is served.
package fleet.workspace

import fleet.api.HostId
import fleet.rpc.server.RpcExecutorMiddleware
import fleet.util.UID
import fleet.util.async.Consumed
import kotlinx.coroutines.flow.MutableStateFlow
import java.net.InetSocketAddress
import java.nio.file.Path

data class FsdServing(val address: InetSocketAddress, val hostId: HostId, val route: UID, val local: Boolean, val name: String)

class SharedFsdInstance(
  val logsPath: Path,
  val fsdPath: Path,
  val cachesPath: Path,
  val configsPath: Path,
  val ignores: List<Path>,
  val envPatch: Map<String, String>,
) {
  val serving = MutableStateFlow<FsdServing?>(null)
}

suspend fun withSharedFsdInstance(
  logsPath: Path,
  fsdPath: Path,
  cachesPath: Path,
  configsPath: Path,
  ignores: List<Path>,
  envPatch: Map<String, String>,
  body: suspend (SharedFsdInstance) -> Consumed,
): Consumed = body(SharedFsdInstance(logsPath, fsdPath, cachesPath, configsPath, ignores, envPatch))

suspend fun withFsdInstanceServing(
  sharedFsdInstance: SharedFsdInstance,
  address: InetSocketAddress,
  hostId: HostId,
  route: UID,
  local: Boolean,
  name: String,
  body: suspend () -> Consumed,
): Consumed {
  sharedFsdInstance.serving.value = FsdServing(address, hostId, route, local, name)
  try {
    return body()
  } finally {
    sharedFsdInstance.serving.value = null
  }
}

object ServiceCausalityRpcExecutorMiddleware : RpcExecutorMiddleware
