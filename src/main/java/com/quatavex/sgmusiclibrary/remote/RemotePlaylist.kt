/*
 * Serializable playlist record pairing a numeric id with its name.
 */
package com.quatavex.sgmusiclibrary.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemotePlaylist(val id: Long, val name: String)
