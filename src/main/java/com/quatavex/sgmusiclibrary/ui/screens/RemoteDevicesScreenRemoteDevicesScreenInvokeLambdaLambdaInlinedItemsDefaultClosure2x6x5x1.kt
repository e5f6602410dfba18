package com.quatavex.sgmusiclibrary.ui.screens

// Default content type for list items: none.
object RemoteDevicesScreenRemoteDevicesScreenInvokeLambdaLambdaInlinedItemsDefaultClosure2x6x5x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
