package com.quatavex.sgmusiclibrary.ui.screens

// maps an item index to the content type of the item at that index
class AllTracksContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
