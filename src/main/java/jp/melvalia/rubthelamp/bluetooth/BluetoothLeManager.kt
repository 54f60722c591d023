/*
 * Runs one Bluetooth LE scan at a time for a fixed period and collects the results into a list
 * that the listener receives when the scan stops. The chained setters must be called before
 * startScan, because startScan reads them when it builds the filters and the timer. startScan
 * starts the platform scan and schedules a TimerTask that calls stopScan, and stopScan passes the
 * collected list to onScanCompleted. startScan, stopScan and both scan callbacks lock the manager
 * itself, so results, stopping and failure never interleave, and listener methods run while that
 * lock is held.
 */
package jp.melvalia.rubthelamp.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import jp.melvalia.rubthelamp.data.DeviceModel

class BluetoothLeManager {

    companion object {
        const val SCANNING_PERIOD = 3000L // 3 sec
        const val TAG = " BluetoothLe"
        fun getAdapter(context: Context): BluetoothAdapter? {
            return (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        }
    }

    /**
     * Set true only by startScan and cleared by stopScan or a scan failure; it makes a second
     * startScan return false and makes late results and repeated stop calls do nothing.
     */
    var scanning: Boolean = false

    private var scanner: BluetoothLeScanner? = null

    private var timer: Timer? = null
    /**
     * Scan duration in milliseconds from setTimeout; when null, the scheduled stop uses
     * SCANNING_PERIOD.
     */
    private var time: Long? = null

    private var listener: BluetoothLeScanListener? = null
    private var scannedDeviceList: MutableList<ScanResult>? = null

    private var servicesUUIDs: List<UUID>? = null
    private var deviceNameFilters: List<String>? = null

    fun setServiceUUIDs(uuids: List<UUID>): BluetoothLeManager {
        servicesUUIDs = uuids
        return this
    }

    fun setDeviceNameFilters(nameFilters: List<String>): BluetoothLeManager {
        deviceNameFilters = nameFilters
        return this
    }

    /**
     * This is the only place a Timer is first created, so without setTimeout the timer stays null
     * and startScan schedules no automatic stop; the scan then runs until stopScan is called.
     */
    fun setTimeout(time: Long): BluetoothLeManager {
        this.time = time
        timer = Timer()
        return this
    }

    @Synchronized
    fun startScan(context: Context, listener: BluetoothLeScanListener): Boolean {
        Log.d(TAG, "startScan")
        if (scanning) {
            Log.w(TAG, ".. already doing")
            return false
        }
        // Returns false and starts nothing when there is no adapter, no LE scanner, or a scan
        // already running; the listener and the list are replaced only on the path that starts a
        // new scan.
        getAdapter(context)?.also {
            scanner = it.bluetoothLeScanner
            if (scanner != null) {
                this.listener = listener
                // The list is created before scanning becomes true, so stopScan can assume it is
                // non-null whenever scanning is set.
                scannedDeviceList = ArrayList<ScanResult>()
                scanning = true
                Log.d(TAG, "Scanning")

                val filters = mutableListOf<ScanFilter>()

                // A device is reported when it matches one of the UUIDs or names set. With none
                // set, the filter list is empty and every advertising device is reported.
                servicesUUIDs?.forEach { uuid ->
                    val scanFilter = ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid(uuid))
                        .build()
                    filters.add(scanFilter)
                }
                deviceNameFilters?.forEach { name ->
                    filters.add(ScanFilter.Builder().setDeviceName(name).build())
                }
                val setting = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build()
                scanner?.startScan(filters, setting, scanCallback)
                // A cancelled Timer takes no more tasks, so each scan with a timeout gets a new one.
                timer = timer?.let { it.cancel(); Timer() }
                timer?.schedule(object : TimerTask() {
                    override fun run() {
                        // Runs on the Timer's own thread, so onScanCompleted is delivered on that
                        // thread rather than on the one that called startScan.
                        stopScan()
                    }
                }, time ?: SCANNING_PERIOD)
            } else {
                Log.w(TAG, "Scanner unavailable")
                return false
            }
        } ?: run {
            Log.w(TAG, "Disabled BT")
            return false
        }
        return true
    }

    fun stopScan(): Boolean {
        synchronized(this) {
            Log.d(TAG, "stopScan")
            if (!scanning) {
                Log.d(TAG, "not scanning: ")
                return false
            }
            timer?.cancel()
            scanner?.stopScan(scanCallback)
            scanning = false
            // Completion is reported only here, so a scan that ended through onScanFailed never
            // reaches onScanCompleted.
            listener?.onScanCompleted(scannedDeviceList ?: throw NullPointerException())
            return true
        }
    }

    private val scanCallback: ScanCallback = object : ScanCallback() {

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            Log.d(TAG, "onScanResult")
            super.onScanResult(callbackType, result)
            synchronized(this@BluetoothLeManager) {
                if (scanning) {
                    val btDevice = result.device
                    val record = result.scanRecord
                    Log.d(
                        TAG,
                        record?.deviceName + " (RSSI: " + result.rssi + " ,address: " + btDevice?.address + ", UUIDs: " + record?.serviceUuids + ')'
                    )
                    // Example: a supported address seen first at RSSI -80 and then at -65 keeps
                    // one entry, which the -65 result replaces; a later -90 result leaves it
                    // unchanged. An address that DeviceModel.checkSupportdDevice rejects gets a
                    // new entry for every result.
                    scannedDeviceList?.let {
                        if (!it.isNullOrEmpty()) {
                            val size = it.size
                            for (i in 0 until size) {
                                if (DeviceModel.checkSupportdDevice(it[i].device.address) && btDevice.address == it[i].device.address) {
                                    // Keep the entry with the stronger signal
                                    if (it[i].rssi < result.rssi) {
                                        it[i] = result
                                    }
                                    return@let
                                }
                            }
                        }
                        it.add(result)
                    }
                    // Called for every result, including repeats that were merged into an existing
                    // entry above.
                    listener?.onDeviceFound(result)
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.d(TAG, "onScanFailed")
            super.onScanFailed(errorCode)
            synchronized(this@BluetoothLeManager) {
                // Clears scanning but leaves the timer running, so the stopScan call that the
                // timer makes later returns false and reports nothing.
                scanning = false
                this@BluetoothLeManager.listener?.onScanFailed(errorCode)
            }
        }
    }

    interface BluetoothLeScanListener {
        fun onDeviceFound(device: ScanResult)
        fun onScanFailed(errorCode: Int)
        fun onScanCompleted(devices: List<ScanResult>)
    }
}
