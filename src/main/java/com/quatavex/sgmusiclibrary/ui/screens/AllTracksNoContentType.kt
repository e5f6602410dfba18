package com.quatavex.sgmusiclibrary.ui.screens

// default content type for list items: none
object AllTracksNoContentType : (Any?) -> Nothing? {
    /**
     * Null gives every item the same, unset content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
