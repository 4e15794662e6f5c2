// Stand-in for the dock's fleet.api host id.
package fleet.api

import fleet.util.UID

data class HostId(val uid: UID)
