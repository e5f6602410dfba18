/*
 * Turns an index into a lazy-list key by way of the item at it.
 */
package com.quatavex.sgmusiclibrary.ui.screens

class QueueEntryKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
