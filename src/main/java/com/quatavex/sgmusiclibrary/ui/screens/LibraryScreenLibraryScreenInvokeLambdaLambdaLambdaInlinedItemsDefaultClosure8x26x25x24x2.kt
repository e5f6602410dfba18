package com.quatavex.sgmusiclibrary.ui.screens

class LibraryScreenLibraryScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure8x26x25x24x2(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key.invoke(items[i])
}
