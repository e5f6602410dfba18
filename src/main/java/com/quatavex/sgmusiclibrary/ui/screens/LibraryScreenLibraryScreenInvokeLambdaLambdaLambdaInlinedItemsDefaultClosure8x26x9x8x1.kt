package com.quatavex.sgmusiclibrary.ui.screens

object LibraryScreenLibraryScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure8x26x9x8x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
