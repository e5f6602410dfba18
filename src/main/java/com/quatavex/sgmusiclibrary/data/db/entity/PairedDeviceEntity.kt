/*
 * Room row per paired peer device, keyed by its uuid and holding its shared token; lastConnectedAt
 * is 0 when not given.
 */
package com.quatavex.sgmusiclibrary.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "paired_devices")
data class PairedDeviceEntity(
    @PrimaryKey @ColumnInfo(name = "deviceUuid") val peerDeviceUuid: String,
    @ColumnInfo(name = "displayName") val peerName: String,
    val sharedToken: String,
    val pairedAt: Long,
    val lastConnectedAt: Long = 0,
)
