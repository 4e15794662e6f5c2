// Stand-in for the platform's fleet.util: ids, and causality, which this in-process setup doesn't track.
package fleet.util

import java.util.UUID

data class UID(val id: String) {
  override fun toString() = id

  companion object {
    fun fromString(id: String) = UID(id)
    fun random() = UID(UUID.randomUUID().toString())
  }
}

inline fun <T> withoutCausality(body: () -> T): T = body()
