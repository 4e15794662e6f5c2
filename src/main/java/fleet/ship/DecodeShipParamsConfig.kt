/*
 * Decodes a ship's JSON params into a config with the given launcher's serializer, under
 * pprintJson's settings.
 */
package fleet.ship

import fleet.dock.api.ShipParams
import fleet.dock.api.TypedShipLauncher

internal fun decodeShipParamsConfig(typedShipLauncher: TypedShipLauncher<Any?>, shipParams: ShipParams): Any? =
  pprintJson.decodeFromString(typedShipLauncher.configSerializer, shipParams.json)
