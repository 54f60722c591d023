/*
 * Bonds with one classic Bluetooth device and reports the outcome by watching bond-state
 * broadcasts. createBond stores the device and listener and registers the receiver before it asks
 * the device to bond, so no state change is missed. The receiver reports success on BOND_BONDED,
 * and failure when the state drops from BOND_BONDING to BOND_NONE. In both cases it then calls
 * release, which unregisters the receiver and drops the listener.
 */
package jp.melvalia.rubthelamp.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

class ClassicBluetoothBonder(val context: Context) {

    companion object {
        private const val TAG = "Bonder"
    }

    interface ClassicBluetoothBondListener {
        fun onDeviceBonded(foundDevice: BluetoothDevice)
        fun onDeviceBondFailed(foundDevice: BluetoothDevice)
    }

    private var listener: ClassicBluetoothBondListener? = null
    /**
     * The device whose broadcasts are handled; it is kept after release and replaced by the next
     * createBond.
     */
    private var device: BluetoothDevice? = null

    fun createBond(device: BluetoothDevice, listener: ClassicBluetoothBondListener): Boolean {
        this.listener = listener
        this.device = device
        registerBondStateChangedReceiver()
        // If this returns false, the receiver stays registered until release is called or a final
        // bond state for this device arrives.
        return device.createBond()
    }

    fun release() {
        unregisterBondStateChangedReceiver()
        listener = null
    }

    private val bondStateChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // The broadcast covers bond changes of any device; those of other devices than the
                // one passed to createBond are ignored.
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    Log.d(TAG, "ACTION_BOND_STATE_CHANGED")
                    val foundDevice: BluetoothDevice? =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    if (foundDevice != device) return

                    val currentBondState: Int =
                        intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                    val previousBondState: Int =
                        intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)

                    when {
                        currentBondState == BluetoothDevice.BOND_BONDED -> {
                            Log.d(TAG, "currentState: BOND_BONDED")
                            listener?.onDeviceBonded(foundDevice!!)
                            release()
                        }

                        currentBondState == BluetoothDevice.BOND_BONDING -> {
                            Log.d(TAG, "currentState: BOND_BONDING")
                        }

                        currentBondState == BluetoothDevice.BOND_NONE -> {
                            Log.d(TAG, "currentState: BOND_NONE")
                            // BOND_NONE without a preceding BOND_BONDING is only logged and does
                            // not end the bonding attempt.
                            if (previousBondState == BluetoothDevice.BOND_BONDING) {
                                listener?.onDeviceBondFailed(foundDevice!!)
                                release()
                            }
                        }

                        else -> {
                            Log.d(TAG, "currentState: unknown")
                        }
                    }
                }
            }

        }
    }

    private fun registerBondStateChangedReceiver() {
        // Unregistering first means a repeated createBond leaves a single registration of the
        // receiver.
        unregisterBondStateChangedReceiver()

        val bondStateFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        context.registerReceiver(bondStateChangedReceiver, bondStateFilter)
    }

    private fun unregisterBondStateChangedReceiver() {
        try {
            context.unregisterReceiver(bondStateChangedReceiver)
        } catch (e: IllegalArgumentException) {
            // unregistered-receiverに対してunregisterしてもエラーになるだけなので何もしない
        }
    }
}
