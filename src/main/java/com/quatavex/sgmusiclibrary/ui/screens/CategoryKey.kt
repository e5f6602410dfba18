/*
 * Maps a lazy-list index to the key of the category name there.
 */
package com.quatavex.sgmusiclibrary.ui.screens

class CategoryKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
