// Stand-in for the licence server's client: no licence server is reached, and every licence asked for is refused.
package fleet.common.license

import fleet.net.HttpProxyConfiguration
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class LicenseClient(val proxyConfiguration: HttpProxyConfiguration) : AutoCloseable {
  fun requestLicense(product: String): Nothing = throw IllegalStateException("the licence for $product is refused")

  // Holds no connection: no licence server is reached.
  override fun close() {}
}

class LicenseClientContextElement(val licenseClient: LicenseClient) : AbstractCoroutineContextElement(LicenseClientContextElement) {
  companion object Key : CoroutineContext.Key<LicenseClientContextElement>
}
