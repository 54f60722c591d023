/*
 * Wraps BaristaAPI.Bluetooth in read-only properties. Each read queries the API again and keeps
 * only devices whose name is in Constants.BT_DEVICE_NAMES.
 */
package jp.melvalia.rubthelamp.util

import android.bluetooth.BluetoothDevice

import jp.melvalia.lib.baristacore.BaristaAPI
import jp.melvalia.rubthelamp.data.Constants

object BluetoothHelper {
    val enabled: Boolean
        get() = BaristaAPI.Bluetooth().isBluetoothEnabled

    /**
     * If the API returns null, the result is an empty list instead of null.
     */
    val pairedDevices: List<BluetoothDevice>
        get() = BaristaAPI.Bluetooth().pairedDevices?.filter { device ->
            Constants.BT_DEVICE_NAMES.contains(device.name)
        } ?: emptyList()

    val connectedDevices: List<BluetoothDevice>
        get() = BaristaAPI.Bluetooth().connectedDevices?.filter { device ->
            Constants.BT_DEVICE_NAMES.contains(device.name)
        } ?: emptyList()
}
