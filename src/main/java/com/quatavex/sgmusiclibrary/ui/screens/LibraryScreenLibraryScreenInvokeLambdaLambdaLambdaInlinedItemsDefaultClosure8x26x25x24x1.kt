package com.quatavex.sgmusiclibrary.ui.screens

object LibraryScreenLibraryScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure8x26x25x24x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
