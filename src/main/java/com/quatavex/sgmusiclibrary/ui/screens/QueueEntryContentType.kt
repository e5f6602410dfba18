package com.quatavex.sgmusiclibrary.ui.screens

/** Content type lookup for itemsIndexed: reads the item but always yields null. */
class QueueEntryContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * The item is still read, so an index outside items throws.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
