/*
 * Describes one Bluetooth device by address and names and is built from a BluetoothDevice through
 * initWith; equality and hashing use the address only.
 */
package jp.melvalia.rubthelamp.data

import android.bluetooth.BluetoothDevice

class DeviceIdentity {
    var setupDone: Boolean = false

    var address: String = ""

    var originalName: String = ""

    var nickName: String = ""

    /**
     * The getter derives the value from originalName on every read, so it follows later changes to
     * originalName.
     */
    var aliasName: String = originalName
        get() {
            return when(originalName) {
                "ZERO AUDIO TWZ-1000" -> "ZERO AUDIO TWZ-1000"
                "ZERO AUDIO TWZ-1000 L" -> "ZERO AUDIO TWZ-1000 L"
                "ZERO AUDIO TWZ-1000 R" -> "ZERO AUDIO TWZ-1000 R"
                else -> originalName
            }
        }

    companion object {
        fun initWith(bluetoothDevice: BluetoothDevice): DeviceIdentity {
            val deviceIdentity = DeviceIdentity()

            deviceIdentity.address = bluetoothDevice.address
            deviceIdentity.originalName = bluetoothDevice.name ?: ""
            // Copied once at creation, so nickName does not follow later changes to originalName.
            deviceIdentity.nickName = deviceIdentity.aliasName

            return deviceIdentity
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        // A non-DeviceIdentity gives null here, which never equals the non-null address.
        return this.address == (other as? DeviceIdentity)?.address
    }

    // Equality is decided by the address alone, so the hash must be too
    override fun hashCode(): Int {
        return address.hashCode()
    }
}
