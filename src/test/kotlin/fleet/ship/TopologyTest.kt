/*
 * Tests the topology machinery over an in-process connection. Endpoints served at routes a and b
 * publish provider ids, and a subscriber to TopologyApi at the fsd server's route receives Put and
 * Remove updates. The helper subscribe turns the update flow into a channel in the test's scope,
 * so each receive takes the next update in order. Each test cancels its scope's children at the
 * end, which stops serving and subscribing so that runBlocking can return.
 */
package fleet.ship

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.api.topology.TopologyApi
import fleet.api.topology.TopologyEndpointApi
import fleet.api.topology.TopologyUpdate.Put
import fleet.api.topology.TopologyUpdate.Remove
import fleet.dock.connectors.FsdServerParams
import fleet.rpc.remoteApiDescriptor
import fleet.rpc.server.MapServiceLocator
import fleet.rpc.server.ServiceImplementation
import fleet.rpc.server.plus
import fleet.rpc.server.serveRpc
import fleet.util.UID
import fleet.workspace.ServiceCausalityRpcExecutorMiddleware
import fleet.workspace.user.UserInjectorRpcExecutorMiddleware
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.io.IOException

@Timeout(20)
class TopologyTest {
  private val routeA = UID.fromString("a")
  private val routeB = UID.fromString("b")

  /**
   * Publishes whatever id sets the test pushes through ids and derives each provider from its id,
   * matching put and provider below.
   */
  private class Endpoint(val ids: Flow<Set<ProviderId>>) : TopologyEndpointApi {
    override suspend fun description() = "test endpoint"
    override suspend fun providerIds() = ids
    override suspend fun provider(providerId: ProviderId) = Provider("provider ${providerId.id}")
  }

  private fun id(id: String) = ProviderId(id)
  private fun provider(id: String) = Provider("provider $id")
  private fun put(id: String) = Put(id(id), provider(id))

  /**
   * Cancelling the job that runs this takes the route away.
   */
  private suspend fun serveEndpoint(connection: LocalConnection, route: UID, endpoint: TopologyEndpointApi) =
    serveRpc(connection.requestDispatcher, route,
             MapServiceLocator(mapOf("endpoint" to ServiceImplementation(remoteApiDescriptor<TopologyEndpointApi>(), endpoint))),
             ServiceCausalityRpcExecutorMiddleware + UserInjectorRpcExecutorMiddleware)

  private suspend fun CoroutineScope.subscribe(connection: LocalConnection) =
    connection.proxy.proxy(remoteApiDescriptor<TopologyApi>(), FsdServerParams.FSD_SERVER_ROUTE).subscribe().produceIn(this)

  @Test
  fun `the providers of every route are served at the fsd server's route, and the connection's topology follows`() = runBlocking {
    withServerRequestDispatcher { connection ->
      connection.withTopologyApi {
        val updates = subscribe(connection)
        val idsA = MutableStateFlow(setOf(id("1"), id("2")))
        launch { serveEndpoint(connection, routeA, Endpoint(idsA)) }
        val servedB = launch { serveEndpoint(connection, routeB, Endpoint(flowOf(setOf(id("3"))))) }
        // The three puts come from two routes in no fixed order, so they are compared as a set.
        assertEquals(setOf(put("1"), put("2"), put("3")), List(3) { updates.receive() }.toSet())
        assertEquals(setOf(routeA, routeB), connection.topology.first { it.size == 2 }.keys)

        // Dropping id 2 from route a makes the next update its removal.
        idsA.value = setOf(id("1"))
        assertEquals(Remove(id("2")), updates.receive())
        // Stopping b's serving drops the route, and provider 3 goes with it.
        servedB.cancel()
        assertEquals(Remove(id("3")), updates.receive())
        assertEquals(mapOf(routeA to mapOf(id("1") to provider("1"))), connection.topology.first { it.size == 1 })
        // Stops the serving and subscribing children so the scope can end.
        coroutineContext.cancelChildren()
      }
    }
  }

  @Test
  fun `a subscriber gets puts for the current providers, removals before puts, and nothing for a changed provider`() = runBlocking {
    withServerRequestDispatcher { connection ->
      val topology = MutableStateFlow(mapOf(routeA to mapOf(id("1") to provider("1"))))
      // Started undispatched so the topology API is served before the subscriber calls it.
      launch(start = CoroutineStart.UNDISPATCHED) { serveTopologyApi(connection, topology) }
      val updates = subscribe(connection)
      assertEquals(put("1"), updates.receive())
      // Provider 1 changed but kept its id, so the next update is the put of the new id 2.
      topology.value = mapOf(routeA to mapOf(id("1") to Provider("changed"), id("2") to provider("2")))
      assertEquals(put("2"), updates.receive())
      topology.value = mapOf(routeB to mapOf(id("3") to provider("3")))
      // Replacing route a by b sends both removals before the put.
      assertEquals(listOf(Remove(id("1")), Remove(id("2")), put("3")), List(3) { updates.receive() })
      // A new subscriber starts with a put for each current provider.
      assertEquals(put("3"), subscribe(connection).receive())
      coroutineContext.cancelChildren()
    }
  }

  @Test
  fun `a route whose providers fail leaves the other routes served`() = runBlocking {
    withServerRequestDispatcher { connection ->
      connection.withTopologyApi {
        val failed = CompletableDeferred<Unit>()
        // b's id flow throws as soon as it is collected, right after marking that it was.
        launch { serveEndpoint(connection, routeB, Endpoint(flow { failed.complete(Unit); throw IOException("broken") })) }
        failed.await()
        val updates = subscribe(connection)
        launch { serveEndpoint(connection, routeA, Endpoint(flowOf(setOf(id("1"))))) }
        // Route a still reaches the subscriber despite b's failure.
        assertEquals(put("1"), updates.receive())
        coroutineContext.cancelChildren()
      }
    }
  }
}
