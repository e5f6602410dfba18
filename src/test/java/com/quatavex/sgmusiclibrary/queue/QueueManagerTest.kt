/*
 * Checks QueueManager's order rules on small queues of Local entries: sequential advance under
 * each repeat mode, the three-second rule of previous, shuffle rounds and their history, appending
 * and removing entries, and saving and restoring. Every queue is built by the helper below, so
 * position i holds track id i + 1.
 */
package com.quatavex.sgmusiclibrary.queue

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QueueManagerTest {
    /**
     * Sets shuffle and repeat first and only then calls setQueue with ids 1..n starting at start.
     */
    private fun queue(n: Int, start: Int = 0, shuffle: Boolean = false, repeat: RepeatMode = RepeatMode.OFF) =
        QueueManager().apply {
            this.shuffle = shuffle
            repeatMode = repeat
            setQueue((1L..n).map { QueueEntry.Local(it) }, start)
        }

    @Test
    fun sequentialAdvanceStopsAtTheEndOrWrapsOrRepeatsOne() {
        val q = queue(3, start = 1)
        // From position 1 of 3, an automatic advance reaches 2, and a second one finds the end and
        // gives null under OFF.
        assertEquals(2, q.advanceForward(userInitiated = false))
        assertNull(q.advanceForward(userInitiated = false))
        q.repeatMode = RepeatMode.ALL
        // Under ALL the same advance from the last entry wraps to 0.
        assertEquals(0, q.advanceForward(userInitiated = false))
        q.repeatMode = RepeatMode.ONE
        // Under ONE an automatic advance stays on 0, but a user's skip still moves on, here to 1.
        assertEquals(0, q.advanceForward(userInitiated = false))
        assertEquals(1, q.advanceForward(userInitiated = true))
    }

    @Test
    fun previousRewindsAfterThreeSecondsElseMovesBack() {
        val q = queue(3, start = 1)
        // 3001 restarts the current entry and 1000 moves back to 0, so the line falls at three
        // seconds.
        assertEquals(PreviousAction.RestartCurrent, q.previous(3001))
        assertEquals(PreviousAction.MoveTo(0), q.previous(1000))
        // At position 0 there is no entry before, so previous restarts even with 0; an empty
        // manager has nothing to do.
        assertEquals(PreviousAction.RestartCurrent, q.previous(0))
        assertEquals(PreviousAction.NothingToDo, QueueManager().previous(0))
    }

    @Test
    fun shuffleVisitsEveryEntryOnceThenStopsAndWalksItsHistory() {
        val q = queue(5, start = 2, shuffle = true)
        // The start entry 2 plus four user advances cover all five positions, so each entry is
        // played exactly once in a round.
        val order = listOf(2) + List(4) { q.advanceForward(userInitiated = true)!! }
        assertEquals((0..4).toSet(), order.toSet())
        assertNull(q.advanceForward(userInitiated = true))
        // After the round, previous walks back through the order played (order[3], then order[2])
        // and advancing again replays order[3] rather than drawing a new entry.
        assertEquals(PreviousAction.MoveTo(order[3]), q.previous(0))
        assertEquals(PreviousAction.MoveTo(order[2]), q.previous(0))
        assertEquals(order[3], q.advanceForward(userInitiated = true))
    }

    @Test
    fun shuffleTurnedOnWhilePlayingLeavesTheCurrentEntryOutOfTheRound() {
        val q = queue(5, start = 2)
        q.shuffle = true
        // Turning shuffle on at position 2 builds a round of the other four, and after those the
        // advance gives null.
        assertEquals(setOf(0, 1, 3, 4), List(4) { q.advanceForward(userInitiated = true) }.toSet())
        assertNull(q.advanceForward(userInitiated = true))
    }

    @Test
    fun shuffleWithRepeatAllStartsANewRound() {
        val q = queue(3, shuffle = true, repeat = RepeatMode.ALL)
        repeat(2) { q.advanceForward(userInitiated = true) }
        val next = q.advanceForward(userInitiated = true)
        // With three entries, two advances end the round; under ALL the third gives a position of
        // a new random round, not null, so only its range is checked.
        assertEquals(true, next in 0..2)
    }

    @Test
    fun appendedEntriesAreVisitedInShuffle() {
        val q = queue(1, shuffle = true)
        q.addEntries(listOf(QueueEntry.Local(7), QueueEntry.Remote("peer", 8)))
        val visited = List(2) { q.advanceForward(userInitiated = true); q.currentEntry() }
        assertEquals(setOf(QueueEntry.Local(7), QueueEntry.Remote("peer", 8)), visited.toSet())
        // On an empty shuffled manager, the first addEntries makes position 0 current and later
        // automatic advances visit 1 and 2.
        val empty = QueueManager().apply { shuffle = true }
        empty.addEntries((1L..3).map { QueueEntry.Local(it) })
        assertEquals(0, empty.currentPos)
        assertEquals(setOf(1, 2), List(2) { empty.advanceForward(userInitiated = false) }.toSet())
    }

    @Test
    fun removalBeforeAtAndAfterTheCurrentEntry() {
        val q = queue(5, start = 2)
        // Each removeAt returns the new current position. Ids 1..5 at 2: removing 0 shifts the
        // current to 1 (ids 2..5), removing 3 after it keeps 1, removing 1 itself keeps 1 on the
        // next id, 4.
        assertEquals(1, q.removeAt(0))
        assertEquals(1, q.removeAt(3))
        assertEquals(1, q.removeAt(1))
        assertEquals(listOf(2L, 4L), q.queue.map { (it as QueueEntry.Local).trackId })
        // Removing the current entry when it is last leaves 0, and emptying the queue gives -1.
        assertEquals(0, q.removeAt(1))
        assertEquals(-1, q.removeAt(0))
    }

    @Test
    fun entriesSerialiseAndRestore() {
        val entries = listOf(QueueEntry.Local(3), QueueEntry.Remote("9f1c-peer", 9))
        assertEquals(entries, entries.map { QueueEntry.deserialize(it.serialize()) })
        // Malformed strings deserialise to null rather than throwing.
        assertNull(QueueEntry.deserialize("r:x"))
        assertNull(QueueEntry.deserialize("nope"))
        val q = QueueManager()
        // Position 5 over two entries is restored as 1, the last one.
        q.restore(entries, 5, shuffleOn = true, repeat = RepeatMode.ONE)
        assertEquals(1, q.currentPos)
        assertEquals(RepeatMode.ONE, q.repeatMode)
        // Under ONE a user advance still moves, and the only other entry is 0.
        assertEquals(0, q.advanceForward(userInitiated = true))
    }
}
