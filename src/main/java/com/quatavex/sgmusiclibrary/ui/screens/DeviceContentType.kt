package com.quatavex.sgmusiclibrary.ui.screens

// Maps an item index to the content type of the item at that index.
class DeviceContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must lie within items, or IndexOutOfBoundsException is thrown.
        return contentType(items[index])
    }
}
