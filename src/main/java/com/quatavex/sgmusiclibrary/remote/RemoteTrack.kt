/*
 * Describes one track as serialized data; decoding fails if id or title is missing.
 */
package com.quatavex.sgmusiclibrary.remote

import kotlinx.serialization.Serializable

/**
 * Missing keys default to null, and duration defaults to 0.
 */
@Serializable
data class RemoteTrack(
    val id: Long,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val track_number: Int? = null,
    val duration: Long = 0,
    val genre: String? = null,
    val year: String? = null,
)
