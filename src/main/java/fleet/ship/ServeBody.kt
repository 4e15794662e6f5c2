/*
 * Calls the continuation with Unit and returns its Consumed result unchanged.
 */
package fleet.ship

import fleet.util.async.Consumed

internal suspend fun serveBody(cc: suspend (Unit) -> Consumed): Consumed = cc(Unit)
