package com.quatavex.sgmusiclibrary.queue

/**
 * Entry in the playback queue. Either a local track or a remote one owned by
 * a connected peer.
 */
sealed class QueueEntry {
    /** Track in the local library. */
    data class Local(val trackId: Long) : QueueEntry()

    /** Track in a peer's library, addressed by (peerUuid, their-trackId). */
    data class Remote(val peerUuid: String, val trackId: Long) : QueueEntry()

    /** Serialized form: "123" for local, "r:uuid:456" for remote. */
    fun serialize(): String = when (this) {
        is Local -> trackId.toString()
        is Remote -> "r:$peerUuid:$trackId"
    }

    companion object {
        fun deserialize(s: String): QueueEntry? {
            if (s.startsWith("r:")) {
                // Round-trips only if peerUuid has no ':'; otherwise its tail lands in parts[2]
                // and fails the number parse.
                val parts = s.split(":", limit = 3)
                if (parts.size != 3) return null
                val id = parts[2].toLongOrNull() ?: return null
                return Remote(parts[1], id)
            }
            // Empty or non-numeric text yields null.
            val id = s.toLongOrNull() ?: return null
            return Local(id)
        }
    }
}
