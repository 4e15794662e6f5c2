package fleet.ship

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.api.topology.TopologyEndpointApi
import fleet.util.UID
import kotlinx.coroutines.channels.ProducerScope

/**
 * For each set of known ids: drops the providers no longer known, asks the endpoint only for the new ones,
 * and sends a copy of the providers.
 */
internal fun providerCollector(
  knownProviders: MutableMap<ProviderId, Provider>,
  producer: ProducerScope<Map<ProviderId, Provider>>,
  route: UID,
  endpointProxy: TopologyEndpointApi,
  endpointDescription: String,
): suspend (Set<ProviderId>) -> Unit = { providerIds ->
  knownProviders.keys.retainAll(providerIds)
  for (providerId in providerIds - knownProviders.keys) {
    // New ids are fetched one at a time. A known id keeps its first provider even if the
    // endpoint's provider changes. An empty id set clears everything and sends an empty map. The
    // copy keeps later changes out of what was sent.
    knownProviders[providerId] = endpointProxy.provider(providerId)
  }
  FsdServerShipLauncher.logger.debug { "Route $route ($endpointDescription) has providers ${knownProviders.keys}" }
  producer.send(knownProviders.toMap())
}
