package com.quatavex.sgmusiclibrary.ui.screens

/** Yields null for every item. */
object RemoteLibraryScreenRemoteLibraryScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure6x31x22x21x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
