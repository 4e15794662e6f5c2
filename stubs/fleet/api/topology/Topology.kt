// Stand-in for the dock's topology API: the topology served at the fsd server's route, and the endpoint
// that each route serves its providers through.
package fleet.api.topology

import kotlinx.coroutines.flow.Flow

const val TOPOLOGY_SERVICE_ID = "topology"

data class ProviderId(val id: String)

data class Provider(val description: String)

sealed interface TopologyUpdate {
  data class Put(val providerId: ProviderId, val provider: Provider) : TopologyUpdate
  data class Remove(val providerId: ProviderId) : TopologyUpdate
}

interface TopologyApi {
  suspend fun subscribe(): Flow<TopologyUpdate>
}

interface TopologyEndpointApi {
  suspend fun description(): String
  suspend fun providerIds(): Flow<Set<ProviderId>>
  suspend fun provider(providerId: ProviderId): Provider
}
