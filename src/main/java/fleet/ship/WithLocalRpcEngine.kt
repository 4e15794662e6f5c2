package fleet.ship

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Binds on the loopback address at [port] (0 picks a free one) and stays bound while the body runs.
 */
internal suspend fun CoroutineScope.withLocalRpcEngine(port: Int, body: suspend CoroutineScope.(LocalRpcEngine) -> Unit) {
  // A backlog of 0 takes the default. The socket is closed when the body ends or throws, which
  // frees the port. The address is read after binding, so port 0 yields the chosen port.
  ServerSocket(port, 0, InetAddress.getLoopbackAddress()).use { serverSocket ->
    body(LocalRpcEngine(CompletableDeferred(serverSocket.localSocketAddress as InetSocketAddress)))
  }
}
