package com.quatavex.sgmusiclibrary.ui.screens

// Default content type for list items: none.
object DevicesNoContentType : (Any?) -> Nothing? {
    /**
     * Null gives every device the same, unset content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
