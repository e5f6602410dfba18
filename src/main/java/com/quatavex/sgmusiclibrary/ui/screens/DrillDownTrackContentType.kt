/*
 * Maps a lazy-list index to the content type of the drill-down item there.
 */
package com.quatavex.sgmusiclibrary.ui.screens

class DrillDownTrackContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
