/*
 * Immutable snapshot of queue and playback state for the UI. The defaults describe an empty,
 * stopped queue with no current entry (currentPos -1).
 */
package com.quatavex.sgmusiclibrary.playback

import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.queue.RepeatMode

data class PlaybackUiState(
    val queue: List<QueueEntry> = emptyList(),
    val currentPos: Int = -1,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val shuffle: Boolean = false,
    val repeatMode: RepeatMode = RepeatMode.OFF,
)
