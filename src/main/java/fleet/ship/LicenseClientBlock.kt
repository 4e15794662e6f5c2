package fleet.ship

import fleet.common.license.LicenseClient
import fleet.net.HttpProxyConfiguration
import fleet.util.async.Resource
import fleet.util.async.resource

import kotlinx.coroutines.CoroutineScope

/**
 * The license client goes through the proxy the provider configures, and is closed when its use ends.
 */
internal fun licenseClientBlock(httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration): Resource<LicenseClient> =
  resource { cc ->
    LicenseClient(httpProxyConfigurationProvider()).use { licenseClient -> cc(licenseClient) }
  }
