package com.quatavex.sgmusiclibrary.ui.screens

/** Yields null for every item. */
object RemoteTracksNoContentType : (Any?) -> Nothing? {
    /**
     * Every row gets the same null type, so all rows share one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
