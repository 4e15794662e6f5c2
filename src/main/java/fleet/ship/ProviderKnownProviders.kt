package fleet.ship

import fleet.api.topology.ProviderId
import fleet.api.topology.TopologyEndpointApi
import kotlinx.coroutines.flow.Flow

/**
 * The ids of the providers that the endpoint knows, as they change.
 */
internal suspend fun providerKnownProviders(endpointProxy: TopologyEndpointApi): Flow<Set<ProviderId>> = endpointProxy.providerIds()
