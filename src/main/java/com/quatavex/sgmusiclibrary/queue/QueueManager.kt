package com.quatavex.sgmusiclibrary.queue

import java.util.Random

/** Fisher–Yates shuffle of [list] in place. */
private fun shuffleInPlace(list: MutableList<Int>) {
    val rng = Random()
    for (i in list.size - 1 downTo 1) {
        // j is drawn from 0..i inclusive, so an element may stay where it is.
        val j = rng.nextInt(i + 1)
        val tmp = list[i]; list[i] = list[j]; list[j] = tmp
    }
}

class QueueManager {
    private val _queue = mutableListOf<QueueEntry>()
    val queue: List<QueueEntry> get() = _queue
    var currentPos: Int = -1
        private set
    var shuffle: Boolean = false
        set(value) {
            field = value
            resetShuffleBookkeeping()
        }
    var repeatMode: RepeatMode = RepeatMode.OFF

    /*
     * Shuffle bookkeeping: we maintain our own permutation so history
     * ("previous" and "next" after having gone backwards) works predictably.
     *
     * [shuffleHistory] records every track we've actually played in the current
     * shuffle sequence, in order. [historyPos] is our position in it. [shuffleRemaining]
     * holds pending indices (shuffled) to visit when we reach the end of history.
     */
    private var shuffleRemaining = mutableListOf<Int>()
    private var shuffleHistory = mutableListOf<Int>()
    private var historyPos: Int = -1

    fun currentEntry(): QueueEntry? = _queue.getOrNull(currentPos)

    fun setQueue(entries: List<QueueEntry>, startIndex: Int) {
        _queue.clear()
        _queue.addAll(entries)
        // On an empty queue the range is -1..-1, so currentPos becomes -1.
        currentPos = startIndex.coerceIn(-1, _queue.lastIndex)
        resetShuffleBookkeeping()
    }

    /** Overwrite the queue and position, and apply the given shuffle/repeat settings. */
    fun restore(entries: List<QueueEntry>, pos: Int, shuffleOn: Boolean, repeat: RepeatMode) {
        _queue.clear()
        _queue.addAll(entries)
        currentPos = pos.coerceIn(-1, _queue.lastIndex)
        // The shuffle setter seeds the history with the restored position.
        shuffle = shuffleOn
        repeatMode = repeat
    }

    fun clear() {
        _queue.clear()
        currentPos = -1
        resetShuffleBookkeeping()
    }

    fun jumpTo(position: Int) {
        if (position !in _queue.indices) return
        currentPos = position
        if (shuffle) {
            // Truncate history past current position, then append this as the new head.
            if (historyPos < shuffleHistory.size - 1) {
                // Entries ahead of historyPos (reached through previous) are dropped, so forward
                // moves continue from this jump.
                shuffleHistory.subList(historyPos + 1, shuffleHistory.size).clear()
            }
            shuffleHistory.add(position)
            historyPos = shuffleHistory.size - 1
            // Removes by value, not by index, so the jumped-to entry is not picked again this
            // round.
            shuffleRemaining.remove(position)
        }
    }

    /**
     * Remove the entry at [position]. Returns the new position to continue
     * playback at, or -1 if the queue is now empty. Does NOT touch the player.
     */
    fun removeAt(position: Int): Int {
        if (position !in _queue.indices) return currentPos
        _queue.removeAt(position)
        val newPos = when {
            _queue.isEmpty() -> -1
            position < currentPos -> currentPos - 1
            // The following entry slides into this index; if the last entry was removed, fall back
            // to the new last, e.g. current 2 of 3 becomes 1.
            position == currentPos -> currentPos.coerceAtMost(_queue.lastIndex)
            else -> currentPos
        }
        currentPos = newPos
        // Removal shifts the stored indices, so the shuffle round restarts from the new position.
        resetShuffleBookkeeping()
        return currentPos
    }

    /**
     * Advance to the next track. Returns the new position, or null if the queue
     * is exhausted (and repeat ALL isn't set). [userInitiated] bypasses repeat-ONE.
     */
    fun advanceForward(userInitiated: Boolean): Int? {
        if (_queue.isEmpty()) return null
        // An automatic advance under repeat ONE returns the same position without moving.
        if (!userInitiated && repeatMode == RepeatMode.ONE) return currentPos
        return if (shuffle) advanceShuffleForward() else advanceSequentialForward()
    }

    /**
     * Go to the previous track. Returns a [PreviousAction] describing what the
     * caller should do with the player.
     */
    fun previous(currentPositionMs: Long): PreviousAction {
        // More than 3s into the track: previous rewinds the current track instead.
        if (currentPositionMs > 3000) return PreviousAction.RestartCurrent
        // Checked after the 3s rule, so a late press on an empty queue still yields
        // RestartCurrent.
        if (_queue.isEmpty()) return PreviousAction.NothingToDo
        return if (shuffle) {
            // historyPos 0 is the first entry of this round; there is nothing earlier to go back
            // to.
            if (historyPos > 0) {
                historyPos -= 1
                currentPos = shuffleHistory[historyPos]
                PreviousAction.MoveTo(currentPos)
            } else {
                PreviousAction.RestartCurrent
            }
        } else {
            val next = currentPos - 1
            if (next >= 0) { currentPos = next; PreviousAction.MoveTo(next) }
            else PreviousAction.RestartCurrent
        }
    }

    /**
     * Append entries. If the queue was empty before, sets currentPos to 0.
     * In shuffle mode the appended indices are folded into the pending set so
     * they get visited before a reshuffle.
     */
    fun addEntries(entries: List<QueueEntry>) {
        val wasEmpty = _queue.isEmpty()
        _queue.addAll(entries)
        if (wasEmpty) {
            // Playback starts at the first entry regardless of shuffle; the reset then seeds
            // history with 0.
            currentPos = 0
            resetShuffleBookkeeping()
        } else if (shuffle) {
            // Indices of the appended entries, e.g. 3 and 4 when two are added to a queue of 3.
            val newIndices = (_queue.size - entries.size until _queue.size).toMutableList()
            shuffleInPlace(newIndices)
            shuffleRemaining.addAll(newIndices)
        }
    }

    fun serializeEntries(): List<String> = _queue.map { it.serialize() }

    // ---- Internal ----

    private fun advanceSequentialForward(): Int? {
        val next = currentPos + 1
        return when {
            next < _queue.size -> { currentPos = next; next }
            repeatMode == RepeatMode.ALL -> { currentPos = 0; 0 }
            else -> null
        }
    }

    private fun advanceShuffleForward(): Int? {
        // Walk forward in history if we've previously gone backward.
        if (historyPos < shuffleHistory.size - 1) {
            historyPos += 1
            currentPos = shuffleHistory[historyPos]
            return currentPos
        }
        // Otherwise pick a new shuffled position.
        if (shuffleRemaining.isEmpty()) {
            // With empty history (shuffle on but no position), a round starts even without repeat
            // ALL.
            if (repeatMode != RepeatMode.ALL && shuffleHistory.isNotEmpty()) {
                // Exhausted non-repeating shuffle; stop here.
                return null
            }
            // A repeat round includes every index, the one just played too.
            shuffleRemaining = _queue.indices.toMutableList().also { shuffleInPlace(it) }
            // Guard: don't immediately replay the track we just came from.
            val justPlayed = shuffleHistory.lastOrNull()
            // With a single entry the replay can't be avoided.
            if (shuffleRemaining.size > 1 && shuffleRemaining[0] == justPlayed) {
                val tmp = shuffleRemaining[0]
                shuffleRemaining[0] = shuffleRemaining[1]
                shuffleRemaining[1] = tmp
            }
        }
        val next = shuffleRemaining.removeAt(0)
        shuffleHistory.add(next)
        historyPos = shuffleHistory.size - 1
        currentPos = next
        return next
    }

    /**
     * Start a new shuffle round at [currentPos]: with shuffle on, the history holds the current
     * entry (so "previous" has somewhere to go) and every other entry is pending, shuffled.
     */
    private fun resetShuffleBookkeeping() {
        shuffleRemaining = mutableListOf()
        shuffleHistory = mutableListOf()
        historyPos = -1
        if (shuffle && currentPos >= 0) {
            shuffleHistory.add(currentPos)
            historyPos = 0
            // The current index is left out so this round doesn't replay it.
            shuffleRemaining = _queue.indices.filter { it != currentPos }.toMutableList().also { shuffleInPlace(it) }
        }
    }
}
