/*
 * Fetches an endpoint's description with one call through its proxy.
 */
package fleet.ship

import fleet.api.topology.TopologyEndpointApi

internal suspend fun providerEndpointDescription(endpointProxy: TopologyEndpointApi): String = endpointProxy.description()
