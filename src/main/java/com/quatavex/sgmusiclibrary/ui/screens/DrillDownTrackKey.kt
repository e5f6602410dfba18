/*
 * Maps a lazy-list index to the key of the drill-down item there.
 */
package com.quatavex.sgmusiclibrary.ui.screens

class DrillDownTrackKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
