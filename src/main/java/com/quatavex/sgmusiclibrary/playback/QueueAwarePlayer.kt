/*
 * Wraps a player so that next/previous navigation follows the queue manager rather than the
 * wrapped player's own playlist. Availability of the four seek-next/previous commands comes from
 * the queue's size, current position and repeat mode. The seek calls go to the supplied callbacks.
 * Listener registration is extended so that command-change notifications carry this player's
 * command set.
 */
package com.quatavex.sgmusiclibrary.playback

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import com.quatavex.sgmusiclibrary.queue.QueueManager
import com.quatavex.sgmusiclibrary.queue.RepeatMode

class QueueAwarePlayer(
    player: Player,
    private val queueManager: QueueManager,
    private val onNext: () -> Unit,
    private val onPrevious: () -> Unit,
) : ForwardingPlayer(player) {

    /**
     * Next is available when the queue is non-empty and either the current entry is not the last
     * or repeat is on. With 3 entries at position 2, repeat OFF gives false and any other mode
     * gives true. Position -1 counts as before the last entry.
     */
    private fun hasNextEntry(): Boolean = queueManager.queue.isNotEmpty() &&
        (queueManager.currentPos < queueManager.queue.lastIndex || queueManager.repeatMode != RepeatMode.OFF)

    /**
     * Previous is offered for any non-empty queue, even at position 0, and the onPrevious callback
     * decides what that means.
     */
    private fun hasPreviousEntry(): Boolean = queueManager.queue.isNotEmpty()

    /**
     * Each remove/add pair forces the command to match the queue, whatever the wrapped player
     * reported for it.
     */
    override fun getAvailableCommands(): Player.Commands =
        super.getAvailableCommands().buildUpon()
            .removeIf(Player.COMMAND_SEEK_TO_NEXT, !hasNextEntry())
            .addIf(Player.COMMAND_SEEK_TO_NEXT, hasNextEntry())
            .removeIf(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, !hasNextEntry())
            .addIf(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, hasNextEntry())
            .removeIf(Player.COMMAND_SEEK_TO_PREVIOUS, !hasPreviousEntry())
            .addIf(Player.COMMAND_SEEK_TO_PREVIOUS, hasPreviousEntry())
            .removeIf(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, !hasPreviousEntry())
            .addIf(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, hasPreviousEntry())
            .build()

    /**
     * Matches getAvailableCommands, so both queries agree on these four commands.
     */
    override fun isCommandAvailable(command: Int): Boolean = when (command) {
        Player.COMMAND_SEEK_TO_NEXT,
        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> hasNextEntry()
        Player.COMMAND_SEEK_TO_PREVIOUS,
        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> hasPreviousEntry()
        else -> super.isCommandAvailable(command)
    }

    override fun hasNextMediaItem(): Boolean = hasNextEntry()

    override fun hasPreviousMediaItem(): Boolean = hasPreviousEntry()

    override fun seekToNext() = onNext()

    override fun seekToNextMediaItem() = onNext()

    override fun seekToPrevious() = onPrevious()

    override fun seekToPreviousMediaItem() = onPrevious()

    // The session's listeners are handed the wrapped player's commands: this player's follow them.
    override fun addListener(listener: Player.Listener) {
        super.addListener(listener)
        // The second registration wraps the same listener and resends command changes with the
        // queue-aware set.
        super.addListener(CommandsListener(listener))
    }

    override fun removeListener(listener: Player.Listener) {
        super.removeListener(listener)
        // A newly built wrapper removes the earlier one, because CommandsListener equality and
        // hash depend only on the wrapped listener.
        super.removeListener(CommandsListener(listener))
    }

    private inner class CommandsListener(private val listener: Player.Listener) : Player.Listener {
        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) =
            listener.onAvailableCommandsChanged(getAvailableCommands())

        override fun equals(other: Any?) = other is CommandsListener && other.listener == listener

        override fun hashCode() = listener.hashCode()
    }
}
