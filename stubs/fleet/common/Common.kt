// Stand-in for the platform's causality interceptor: in-process calls carry no causality.
package fleet.common

import fleet.rpc.client.RequestInterceptor

object ClientCausalityRequestInterceptor : RequestInterceptor
