package com.quatavex.sgmusiclibrary.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal val JSON = Json { ignoreUnknownKeys = true }

private const val HEARTBEAT_INTERVAL_MS = 5_000L
private const val HEARTBEAT_TIMEOUT_MS = 60_000L

internal fun JsonObject.toRemoteTrack() = RemoteTrack(
    id =          (this["id"] as? JsonPrimitive)?.long ?: 0L,
    title =       (this["title"] as? JsonPrimitive)?.content ?: "",
    artist =      (this["artist"] as? JsonPrimitive)?.content,
    album =       (this["album"] as? JsonPrimitive)?.content,
    trackNumber = (this["track_number"] as? JsonPrimitive)?.content?.toIntOrNull(),
    duration =    (this["duration"] as? JsonPrimitive)?.long ?: 0L,
    genre =       (this["genre"] as? JsonPrimitive)?.content,
    year =        (this["year"] as? JsonPrimitive)?.content,
)

internal fun JsonObject.toRemotePlaylist() = RemotePlaylist(
    id =   this["id"]?.jsonPrimitive?.long ?: 0L,
    name = this["name"]?.jsonPrimitive?.content ?: "",
)

private fun sdpObserver(
    onCreateSuccess: (SessionDescription) -> Unit = {},
    onSetSuccess: () -> Unit = {},
) = object : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) = onCreateSuccess(desc)
    override fun onSetSuccess() = onSetSuccess()
    override fun onCreateFailure(error: String) {}
    override fun onSetFailure(error: String) {}
}
