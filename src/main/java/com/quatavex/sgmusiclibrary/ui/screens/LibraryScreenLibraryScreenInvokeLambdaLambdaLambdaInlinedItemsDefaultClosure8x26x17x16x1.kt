package com.quatavex.sgmusiclibrary.ui.screens

// default content type for list items: none
object LibraryScreenLibraryScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure8x26x17x16x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
