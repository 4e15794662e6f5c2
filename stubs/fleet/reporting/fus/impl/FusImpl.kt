// Stand-in for the FUS sending machinery: it is built and handed on, and sends nothing.
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.region.RegionUrlMapper
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import java.nio.file.Path

suspend fun <T> withFusSendMachinery(
  httpClient: suspend () -> HttpClient,
  anonymizedMachineIdGenerator: (suspend (String) -> String)?,
  regionUrlMapper: RegionUrlMapper,
  shipVersion: String,
  fusAllowedStateFlows: Map<FusApiKind, MutableStateFlow<Boolean>>,
  logsPath: Path,
  body: suspend CoroutineScope.(FusSendMachinery, FusDataProvider) -> T,
): T = coroutineScope {
  body(FusSendMachinery(shipVersion, fusAllowedStateFlows, logsPath), FusDataProvider(anonymizedMachineIdGenerator))
}
