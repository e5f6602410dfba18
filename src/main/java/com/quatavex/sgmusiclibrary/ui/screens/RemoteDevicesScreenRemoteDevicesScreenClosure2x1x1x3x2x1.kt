package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager

internal class RemoteDevicesScreenRemoteDevicesScreenClosure2x1x1x3x2x1(
    private val remoteDeviceManager: RemoteDeviceManager,
    private val device: PairedDeviceEntity,
) : () -> Unit {
    override fun invoke() {
        remoteDeviceManager.disconnectDevice(device.peerDeviceUuid)
    }
}
