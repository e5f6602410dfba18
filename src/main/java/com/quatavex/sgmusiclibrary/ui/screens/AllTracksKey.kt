package com.quatavex.sgmusiclibrary.ui.screens

// maps an item index to the key of the item at that index
class AllTracksKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Keys must be unique among items, because the lazy list rejects duplicates.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
