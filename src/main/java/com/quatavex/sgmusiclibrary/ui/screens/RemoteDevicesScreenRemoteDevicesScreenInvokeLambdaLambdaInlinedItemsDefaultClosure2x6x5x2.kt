package com.quatavex.sgmusiclibrary.ui.screens

// Maps an item index to the key of the item at that index.
class RemoteDevicesScreenRemoteDevicesScreenInvokeLambdaLambdaInlinedItemsDefaultClosure2x6x5x2(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
