// Stand-in for the platform's HTTP access and proxy settings.
package fleet.net

import io.ktor.client.HttpClient
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class HttpClientApi(clientFactory: () -> HttpClient) : AbstractCoroutineContextElement(HttpClientApi) {
  companion object Key : CoroutineContext.Key<HttpClientApi>

  private val client by lazy(clientFactory)

  fun httpClient(): HttpClient = client
}

data class HttpProxyConfiguration(val host: String?, val port: Int?) {
  companion object {
    fun readFromSettings(settings: Map<String, String>) =
      HttpProxyConfiguration(settings["http.proxy.host"], settings["http.proxy.port"]?.toInt())
  }
}
