/*
 * Obtains a Ktor HttpClient by suspending on the given HttpClientApi.
 */
package fleet.ship

import fleet.net.HttpClientApi
import io.ktor.client.HttpClient

internal suspend fun httpClientFor(httpClientApi: HttpClientApi) : HttpClient = httpClientApi.httpClient()
