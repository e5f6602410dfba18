package com.quatavex.sgmusiclibrary.ui.screens

// Maps an item index to the key of the item at that index.
class DeviceKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Keys must be unique among items, because the lazy list rejects duplicates.
        return key(items[index])
    }
}
