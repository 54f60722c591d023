package jp.solnolor.earphones.host

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothA2dp

/**
 * The phone's A2DP profile hands out a list of its own, as Android does; Robolectric's is
 * immutable.
 */
@Implements(BluetoothA2dp::class)
class PhoneA2dp : ShadowBluetoothA2dp() {
    @Implementation
    override fun getConnectedDevices(): MutableList<BluetoothDevice> = ArrayList(super.getConnectedDevices())
}
