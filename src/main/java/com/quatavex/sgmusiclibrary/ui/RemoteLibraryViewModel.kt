package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.data.db.entity.CachedRemoteTrackEntity
import com.quatavex.sgmusiclibrary.remote.RemoteTrack

private fun CachedRemoteTrackEntity.toRemoteTrack(): RemoteTrack = RemoteTrack(
    id = id,
    title = title,
    artist = artist,
    album = album,
    track_number = trackNumber,
    duration = duration,
    genre = genre,
    year = year
)

private fun RemoteTrack.toCacheEntity(peerUuid: String): CachedRemoteTrackEntity = CachedRemoteTrackEntity(
    peerUuid = peerUuid,
    id = id,
    title = title,
    artist = artist,
    album = album,
    trackNumber = track_number,
    duration = duration,
    genre = genre,
    year = year
)
