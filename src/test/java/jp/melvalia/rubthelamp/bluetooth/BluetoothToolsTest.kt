/*
 * Runs BluetoothLeManager and ClassicBluetoothBonder against Robolectric's shadow adapter. Scan
 * results are fed through the shadow scanner's callback, and bond changes are sent as broadcasts.
 * Each test records listener callbacks in events and compares them with the expected order.
 */
package jp.melvalia.rubthelamp.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The BLE scan and the classic bonding, on the phone's Bluetooth.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothToolsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val earphone = adapter.getRemoteDevice("84:39:BE:B2:00:0A")
    /**
     * Every listener in a test shares this list, so it holds the order in which the callbacks
     * arrived.
     */
    private val events = ArrayList<String>()

    @Before
    fun bluetoothOn() {
        // These tests need both permissions and an enabled adapter before any scan or bond.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
    }

    @Test
    fun aScanKeepsTheStrongestReportOfEachEarphoneAndHandsThemOverWhenItStops() {
        val other = adapter.getRemoteDevice("00:11:22:33:44:55")
        val manager = BluetoothLeManager()
        assertTrue(manager.startScan(app, object : BluetoothLeManager.BluetoothLeScanListener {
            override fun onDeviceFound(device: ScanResult) { events.add("found ${device.rssi}") }
            override fun onScanFailed(errorCode: Int) { events.add("failed") }
            override fun onScanCompleted(devices: List<ScanResult>) {
                devices.forEach { events.add("kept ${it.device.address} ${it.rssi}") }
            }
        }))
        // single fails unless startScan registered exactly one callback.
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        // There are three reports of one device, at -70, -60 and -80. Each is passed to
        // onDeviceFound as it comes, but the device is kept only at -60, its strongest.
        callback.onScanResult(0, ScanResult(earphone, null, -70, 0))
        callback.onScanResult(0, ScanResult(earphone, null, -60, 0))
        callback.onScanResult(0, ScanResult(earphone, null, -80, 0))
        callback.onScanResult(0, ScanResult(other, null, -50, 0))
        // Stopping hands the kept results to onScanCompleted, one per device, with the earphone
        // before the device found after it.
        manager.stopScan()
        assertEquals(listOf("found -70", "found -60", "found -80", "found -50",
            "kept 84:39:BE:B2:00:0A -60", "kept 00:11:22:33:44:55 -50"), events)
    }

    /**
     * Records only completion, for tests that count how many times a scan ends.
     */
    private val quiet = object : BluetoothLeManager.BluetoothLeScanListener {
        override fun onDeviceFound(device: ScanResult) {}
        override fun onScanFailed(errorCode: Int) {}
        override fun onScanCompleted(devices: List<ScanResult>) { events.add("completed") }
    }

    @Test
    fun aScanWithATimeoutCanRunAgainAfterItWasStopped() {
        // Two completions are expected: one from stopScan and one when the second scan reaches its
        // 200 timeout during the sleep. The second start returning true shows that stopping freed
        // the manager.
        val manager = BluetoothLeManager().setTimeout(200)
        assertTrue(manager.startScan(app, quiet))
        manager.stopScan()
        assertTrue(manager.startScan(app, quiet))
        Thread.sleep(1000)
        assertEquals(listOf("completed", "completed"), events)
    }

    @Test
    fun aScanReportsOnlyTheNamesItWasGiven() {
        // The given name is the only one set as a filter; the test reads the filters from the
        // shadow scanner's active scan.
        BluetoothLeManager().setDeviceNameFilters(listOf("ZERO AUDIO TWZ-1000 R")).startScan(app, quiet)
        val filters = shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanFilters()
        // Builds a scan result whose advertising data is a single complete-local-name field: the
        // length, type 0x09, then the name bytes.
        fun advertising(name: String) = ScanResult(earphone,
            ScanRecord.parseFromBytes(byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()), -60, 0)
        assertTrue(filters.any { it.matches(advertising("ZERO AUDIO TWZ-1000 R")) })
        assertFalse(filters.any { it.matches(advertising("Other earphones")) })
    }

    /**
     * Sends the platform's bond-state broadcast for the earphone, then idles the main looper so
     * the bonder's receiver runs before the next step.
     */
    private fun bondState(state: Int, previous: Int) {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, earphone)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bondingEndsBondedOrFailed() {
        shadowOf(earphone).setCreatedBond(true)
        val bonder = ClassicBluetoothBonder(app)
        val listener = object : ClassicBluetoothBonder.ClassicBluetoothBondListener {
            override fun onDeviceBonded(foundDevice: BluetoothDevice) { events.add("bonded") }
            override fun onDeviceBondFailed(foundDevice: BluetoothDevice) { events.add("failed") }
        }
        bonder.createBond(earphone, listener)
        // Moving from bonding to bonded ends the first attempt with onDeviceBonded.
        bondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)
        bondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING)
        // A second attempt falls back from bonding to none and ends with onDeviceBondFailed.
        bonder.createBond(earphone, listener)
        bondState(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING)
        assertEquals(listOf("bonded", "failed"), events)
    }
}
