/*
 * Waits for the settings map to resolve, then reads the HTTP proxy configuration from it.
 */
package fleet.ship

import fleet.net.HttpProxyConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun CoroutineScope.httpProxyConfigurationFrom(settings: Deferred<Map<String, String>>) =
  HttpProxyConfiguration.readFromSettings(settings.await())
