package fleet.ship

import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipType
import fleet.dock.api.TypedShipLauncher

/**
 * The bundle's launcher for the ship type; its config type is only known to its serializer.
 */
@Suppress("UNCHECKED_CAST")
internal fun findLauncher(shipBundle: ShipBundle, shipType: ShipType): TypedShipLauncher<Any?> =
  requireNotNull(shipBundle.launchers[shipType]) { "no launcher for ship type ${shipType.type} in the bundle" } as TypedShipLauncher<Any?>
