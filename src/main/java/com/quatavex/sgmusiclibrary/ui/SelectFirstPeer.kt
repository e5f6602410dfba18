/*
 * Adopts an emitted non-null peer UUID only while none is selected, keeping any existing
 * selection.
 */
package com.quatavex.sgmusiclibrary.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class SelectFirstPeer(
    private val model: RemoteLibraryViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (model._selectedPeerUuid.value == null && value != null) {
            model._selectedPeerUuid.value = value
            // Launched separately, so emit returns without waiting for the cache load.
            model.viewModelScope.launch { model.loadFromCache(value) }
        }
    }
}
