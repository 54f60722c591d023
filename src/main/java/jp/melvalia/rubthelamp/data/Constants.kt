/*
 * Holds fixed device names, a BLE service UUID and two Bluetooth address ranges as constants.
 */
package jp.melvalia.rubthelamp.data

import java.util.UUID

object Constants {
    val DEVICE_NAMES = arrayListOf(
            DEVICE_NAME_MODEL_TWZ_1000,
            DEVICE_NAME_MODEL_TWZ_1000_L,
            DEVICE_NAME_MODEL_TWZ_1000_R,
            DEVICE_NAME_MODEL_TWZ1000L,
            DEVICE_NAME_MODEL_TWZ1000R
    )

    val BLE_DEVICE_NAMES = arrayListOf(
            DEVICE_NAME_MODEL_TWZ_1000,
            DEVICE_NAME_MODEL_TWZ_1000_L,
            DEVICE_NAME_MODEL_TWZ_1000_R,
            DEVICE_NAME_MODEL_TWZ1000L,
            DEVICE_NAME_MODEL_TWZ1000R
    )

    val BT_DEVICE_NAMES: HashSet<String>
        get() = HashSet<String>().apply {
            DEVICE_NAMES.forEach {
                add(it)
            }
            BLE_DEVICE_NAMES.forEach {
                add(it)
            }
        }

    /**
     * UUID of the BLE service.
     */
    val BLE_SERVICE_UUID: UUID = UUID.fromString("fef74a35-aace-4730-a283-92c14431b3ce")

    const val DEVICE_NAME_MODEL_TWZ_1000 = "ZERO AUDIO TWZ-1000"
    const val DEVICE_NAME_MODEL_TWZ_1000_L = "ZERO AUDIO TWZ-1000 L"
    const val DEVICE_NAME_MODEL_TWZ_1000_R = "ZERO AUDIO TWZ-1000 R"
    const val DEVICE_NAME_MODEL_TWZ1000L = "ZERO AUDIO TWZ1000L"
    const val DEVICE_NAME_MODEL_TWZ1000R = "ZERO AUDIO TWZ1000R"

    /**
     * Bluetooth MAC address range.
     */
    val BD_ADDRESS_RANGE = "84:39:be:b2:00:00".."84:39:be:bf:ff:ff"
    /**
     * Like the range above, this is a String range, so contains compares lexicographically and
     * case-sensitively; an address must use the same lowercase, colon-separated form to fall
     * inside.
     */
    val BD_ADDRESS_RANGE_2 = "f8:23:87:00:00:00".."f8:23:87:28:f4:fa"
}
