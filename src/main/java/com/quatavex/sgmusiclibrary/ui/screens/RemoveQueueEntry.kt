/*
 * Removes the queue entry at the index captured at construction, whichever entry sits there when
 * invoked.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.playback.PlaybackService

internal class RemoveQueueEntry(
    private val service: PlaybackService,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        service.removeFromQueue(index)
    }
}
