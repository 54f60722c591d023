/*
 * Pairs a Bluetooth device with a flag telling whether it is connected.
 */
package jp.melvalia.rubthelamp.data

import android.bluetooth.BluetoothDevice

class DeviceConnectionEvent(val device: BluetoothDevice, val connected: Boolean)
