package com.quatavex.sgmusiclibrary.ui.screens

/** Yields null for every item. */
object RemoteCategoriesNoContentType : (Any?) -> Nothing? {
    /**
     * A null content type for every item puts them all in one reuse group.
     */
    override fun invoke(item: Any?): Nothing? = null
}
