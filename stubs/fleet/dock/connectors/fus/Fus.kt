// Stand-in for the dock's usage statistics (FUS) types and context keys.
package fleet.dock.connectors.fus

import fleet.dock.api.DockContextKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.nio.file.Path

enum class FusApiKind { Main, Ai }

class FusSendMachinery(val shipVersion: String, val fusAllowedStateFlows: Map<FusApiKind, StateFlow<Boolean>>, val logsPath: Path)

class FusDataProvider(val anonymizedMachineIdGenerator: (suspend (String) -> String)?)

val mainFusAllowedStateFlow = DockContextKey<MutableStateFlow<Boolean>>("mainFusAllowedStateFlow")

val aiFusAllowedStateFlow = DockContextKey<MutableStateFlow<Boolean>>("aiFusAllowedStateFlow")

val fusSendMachineryContextKey = DockContextKey<FusSendMachinery>("fusSendMachinery")

val fusDataProviderContextKey = DockContextKey<FusDataProvider>("fusDataProvider")
