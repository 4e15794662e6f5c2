/*
 * Tests FsdServerShipLauncher in-process, under a dock context built in a temporary directory.
 * Each test runs withShipLauncher inside runBlocking and launches ships through the ShipLauncher
 * it is handed. The bundle's one typed launcher checks, from inside launch, everything a ship
 * should receive: decoded config, transient params, context elements, a signed code cache and a
 * local fsd serving on loopback. The launched list records the order of events: the ship body adds
 * "body of id", then the launcher adds the id once the body returns.
 */
package fleet.ship

import fleet.codecache.CodeCache
import fleet.codecache.ModuleLayerLoader
import fleet.common.license.LicenseClientContextElement
import fleet.common.region.RegionSettingsContextElement
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipBundleDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.api.ShipVersion
import fleet.dock.api.TypedShipLauncher
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.FsdServerParams
import fleet.dock.connectors.fus.aiFusAllowedStateFlow
import fleet.dock.connectors.fus.fusDataProviderContextKey
import fleet.dock.connectors.fus.fusSendMachineryContextKey
import fleet.dock.connectors.fus.mainFusAllowedStateFlow
import fleet.dock.connectors.machineId
import fleet.dock.connectors.region.regionUrlMapper
import fleet.net.HttpClientApi
import fleet.tracing.Span
import fleet.workspace.FsdServing
import io.ktor.client.HttpClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext

@Serializable
data class TestConfig(val name: String)

/**
 * Each test fails after 20 seconds instead of hanging on a ship or server that doesn't end.
 */
@Timeout(20)
class ShipLauncherTest {
  @TempDir
  lateinit var work: Path

  private val httpClientApi = HttpClientApi { HttpClient() }
  private val launched = mutableListOf<String>()

  /**
   * Its assertions throw inside launch, so a wrong launch shows up as the exception that the
   * launch helper returns.
   */
  private val launcher = object : TypedShipLauncher<TestConfig> {
    override val configSerializer = TestConfig.serializer()

    override suspend fun launch(config: TestConfig, transientShipParams: Map<String, Any>, shipId: ShipId, localFsd: LocalFsd,
                                codeCache: CodeCache, moduleLayerLoader: ModuleLayerLoader, shipBundle: ShipBundle,
                                body: suspend CoroutineScope.(Ship) -> Unit) {
      val context = currentCoroutineContext()
      assertEquals(TestConfig("a"), config)
      assertEquals(mapOf("tab" to 1), transientShipParams)
      // The span name and local storage prefix come from the ship: type test with id s1 gives
      // "ship test(s1)" and "s1/".
      assertEquals("ship test(s1)", context[Span]?.name)
      assertEquals("s1/", context[LocalStorage]?.prefix)
      assertTrue(listOf(context[fusSendMachineryContextKey], context[fusDataProviderContextKey], context[RegionSettingsContextElement],
                        context[LicenseClientContextElement]).all { it != null })
      assertEquals(httpClientApi, context[HttpClientApi])
      // The signing check carries the dock context's machine id and the bundle's version.
      assertEquals("machine", codeCache.codeSigningChecker?.machineId?.await())
      assertEquals("1.0", codeCache.codeSigningChecker?.version)
      val address = localFsd.localRpcEngine.realAddress.await()
      // The rpc engine is bound on loopback at a real, nonzero port.
      assertTrue(address.address.isLoopbackAddress && address.port != 0)
      val fsd = localFsd.sharedFsdInstanceDeferred.await()
      assertEquals(work.resolve("bundled/fsd"), fsd.fsdPath)
      // The shared fsd instance runs the bundled fsd file and serves at the engine's address, with
      // the local host and route.
      assertEquals(FsdServing(address, localFsd.localHostId, localFsd.localFsdRoute, true, "fsdaemon(local)"), fsd.serving.filterNotNull().first())
      coroutineScope { body(object : Ship {}) }
      // Recorded only after the body's scope has finished.
      launched += shipId.id
    }
  }

  /**
   * fsdName lets a test name a file that the bundled code cache doesn't hold.
   */
  private fun shipBundle(fsdName: String) = ShipBundle(ShipBundleDescriptor(ShipVersion("1.0")), fsdName, mapOf(ShipType("test") to launcher))

  private fun dockContext(): CoroutineContext {
    val paths = mapOf(DockPathKeys.bundledCodeCachePath to "bundled", DockPathKeys.logsPath to "logs", DockPathKeys.cachesPath to "caches",
                      DockPathKeys.configPath to "config").mapValues { Files.createDirectories(work.resolve(it.value)) }
    // An empty, readable file is enough for the code cache lookup and its signing check.
    Files.writeString(work.resolve("bundled/fsd"), "")
    return DockPaths(paths) + DockIdentity("dock") + DockContextElement(machineId, CompletableDeferred("machine")) +
           DockContextElement(mainFusAllowedStateFlow, MutableStateFlow(true)) + DockContextElement(aiFusAllowedStateFlow, MutableStateFlow(false)) +
           DockContextElement(regionUrlMapper) { url: String -> url }
  }

  /**
   * Failures while setting up the launcher leave runBlocking, so assertThrows can catch them.
   */
  private fun withShipLauncher(context: CoroutineContext, fsdName: String = "fsd", body: suspend CoroutineScope.(ShipLauncher) -> Unit) =
    runBlocking(context) {
      FsdServerShipLauncher.withShipLauncher(shipBundle(fsdName), httpClientApi, CompletableDeferred(emptyMap())) { _, shipLauncher -> body(shipLauncher) }
    }

  /**
   * runCatching turns a failed launch into its exception and a successful one into null, so one
   * test can keep launching after a failure.
   */
  private suspend fun ShipLauncher.launch(type: String, json: String, id: String) =
    runCatching { withShip(ShipType(type), ShipParams(json), mapOf("tab" to 1), ShipId(id)) { launched += "body of $id" } }.exceptionOrNull()

  @Test
  fun `a ship is launched with its decoded params, its context, a signed code cache and a served local fsd`() {
    // The extra "unknown" key must not stop TestConfig from decoding.
    withShipLauncher(dockContext()) { shipLauncher ->
      assertNull(shipLauncher.launch("test", """{"name": "a", "unknown": 1}""", "s1"))
    }
    assertEquals(listOf("body of s1", "s1"), launched)
  }

  @Test
  fun `an unknown ship type or params that don't decode fail that launch only`() {
    withShipLauncher(dockContext()) { shipLauncher ->
      assertTrue("other" in shipLauncher.launch("other", "{}", "s2")?.message!!)
      // A JSON without name fails decoding with a message that names the field.
      assertTrue("'name'" in shipLauncher.launch("test", "{}", "s3")?.message!!)
      // Failed launches leave the launcher usable.
      assertNull(shipLauncher.launch("test", """{"name": "a"}""", "s1"))
    }
    // Neither failed launch reached a body.
    assertEquals(listOf("body of s1", "s1"), launched)
  }

  @Test
  fun `a missing context element or fsd fails the launcher with its name`() {
    val context = dockContext()
    // Each element is removed on its own, and each must fail with its own message.
    for ((key, message) in mapOf(DockPaths to "dock paths is missing on the context",
                                 DockIdentity to "no DockIdentity on coroutine context",
                                 mainFusAllowedStateFlow to "must have a MainFusStateFlow in coroutine context",
                                 aiFusAllowedStateFlow to "must have a AiFusStateFlow in coroutine context")) {
      assertEquals(message, assertThrows<IllegalArgumentException> { withShipLauncher(context.minusKey(key)) {} }.message)
    }
    // The body waits forever, so the failure for a missing fsd file has to come from the launcher,
    // and its message carries the file name.
    assertTrue("absent-fsd" in assertThrows<IllegalStateException> { withShipLauncher(context, "absent-fsd") { awaitCancellation() } }.message!!)
  }
}
