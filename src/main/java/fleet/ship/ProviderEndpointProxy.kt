/*
 * Makes a TopologyEndpointApi proxy whose calls go to the given route.
 */
package fleet.ship

import fleet.api.topology.TopologyEndpointApi
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.remoteApiDescriptor
import fleet.util.UID

internal fun ServiceProxy.providerEndpointProxy(route: UID): TopologyEndpointApi =
  proxy(remoteApiDescriptor<TopologyEndpointApi>(), route)
