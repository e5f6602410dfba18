package com.quatavex.sgmusiclibrary.queue

/** Result of [QueueManager.previous]. */
sealed class PreviousAction {
    /** Move the player to the previous track at [position]. */
    data class MoveTo(val position: Int) : PreviousAction()
    /** Seek the current track back to the start. */
    object RestartCurrent : PreviousAction()
    /** Queue is empty; nothing to play. */
    object NothingToDo : PreviousAction()
}
