/*
 * When invoked, asks the remote device manager to unpair the captured device, identified by its
 * peer device UUID.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager

internal class UnpairDevice(
    private val remoteDeviceManager: RemoteDeviceManager,
    private val device: PairedDeviceEntity,
) : () -> Unit {
    override fun invoke() {
        remoteDeviceManager.unpairDevice(device.peerDeviceUuid)
    }
}
