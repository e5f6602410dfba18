/*
 * Records whether a track row came from a local scan or a download.
 */
package com.quatavex.sgmusiclibrary.data.db.entity

enum class TrackSource {
    LOCAL_SCAN,
    DOWNLOADED,
}
