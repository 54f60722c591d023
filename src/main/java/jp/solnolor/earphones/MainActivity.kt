/*
 * Connects a Flutter UI to a GAIA earphone link. A method channel sends calls from Dart to
 * connection, device-info and firmware-upgrade actions, and the same channel pushes upgrade state,
 * progress and completion back to Dart. Observers on DeviceModel's session and upgrade streams
 * drive those pushes; they are registered in onCreate and cleared in onDestroy. A Handler-based
 * retry loop makes connect attempts 5 seconds apart while no GAIA session is open. It runs between
 * onResume and onPause, after a completed transfer, and after a session closes while an upgrade
 * state is not NONE. The requestUpgrade flag links upgrade() to onGaiaSessionOpen when an upgrade
 * is asked for before a session exists.
 */
package jp.solnolor.earphones

import android.app.AlertDialog
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Toast
import com.qualcomm.libraries.vmupgrade.codes.ReturnCodes
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.reactivex.disposables.CompositeDisposable
import java.text.DecimalFormat
import jp.melvalia.kh.khflutter.util.copyAssetFile
import jp.melvalia.lib.baristacore.BaristaAPI
import jp.melvalia.lib.baristacore.gaia.GaiaLink
import jp.melvalia.rubthelamp.RubTheLampApplication
import jp.melvalia.rubthelamp.data.DataStore
import jp.melvalia.rubthelamp.data.DeviceModel
import jp.melvalia.rubthelamp.data.UpgradeState

class MainActivity() : FlutterActivity() {

    companion object {
        private const val TAG = "MainActivity"
        private const val DEVICE_CONNECTION_CHANNEL = "kh.melvalia.jp/barista/device_connection"
        private const val PERMISSIONS_REQUEST_LOCATION = 1000
        private const val FIRMWARE_FILE_NAME = "Zero_V14_6432_200109.bin"
    }

    /**
     * Read through on every access rather than cached, so each use gets whatever
     * DataStore.getInstance() returns at that moment.
     */
    private val dataStore: DataStore
        get() = DataStore.getInstance()

    private lateinit var channel: MethodChannel
    private val disposables = CompositeDisposable()
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; reconnect and stopReconnect remove all of its callbacks at once.
     */
    private val handler = Handler()
    /**
     * Counts the checks scheduled in the current retry loop; only stopReconnect sets it back to 0.
     */
    private var reconnectCount: Int = 0
    /**
     * Set by upgrade when no session is open, and consumed once by onGaiaSessionOpen.
     */
    private var requestUpgrade = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeneratedPluginRegistrant.registerWith(this)
        startService(Intent(this, BackGroundService::class.java))

        // Assigned before the observers below are registered, because their callbacks call into
        // Dart through this channel.
        channel = MethodChannel(flutterView, "barista")

        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "toast" -> {
                    toast(result)
                }
                "getUpgradeState" -> {
                    getUpgradeState(result)
                }
                "upgrade" -> {
                    upgrade(result)
                }
                "isConnected" -> {
                    isConnected(result)
                }
                "connect" -> {
                    connect(result)
                }
                "disconnect" -> {
                    disconnect(result)
                }
                "getDeviceIsRight" -> {
                    getDeviceIsRight(result)
                }
                "getDeviceAddress" -> {
                    getDeviceAddress(result)
                }
                "abortUpgrade" -> {
                    abortUpgrade(result)
                }
                "getDeviceName" -> {
                    getDeviceName(result)
                }
                "getApplicationVersion" -> {
                    getApplicationVersion(result)
                }
                "findMyDeviceAlertLevel" -> {
                    // A missing key gives null, which setFindMyDeviceAlertLevel answers with an
                    // error.
                    val level = call.argument<Int>("level")
                    setFindMyDeviceAlertLevel(result, level)
                }
                "getLocation" -> {
                    getLastConnectedLocation(result)
                }
                else -> result.notImplemented()
            }
        }
        // An opening session stops the retry loop and may start a pending upgrade. A closing
        // session restarts the loop only while the upgrade state is not NONE.
        DeviceModel.connectionState.isGAIASessionOpened.observe(disposables) {
            if (it) {
                onGaiaSessionOpen()
            } else {
                onGaiaSessionClose()
            }
        }
        DeviceModel.upgradeState.apply {
            this.observeFinish(disposables) {
                updateUpgradeComplete()
            }
            this.observeRequestConfirmation(disposables) {
                if (it == 1) {
                    // A confirmation request with value 1 is answered positively at once, so the
                    // upgrade goes on without asking the user; other values get no answer here.
                    BaristaAPI.Upgrade().sendConfirmation(1, true)
                }
            }
            this.observeError(disposables) { pair ->
                manageError(pair.first, pair.second)
            }
            // Each state is sent to Dart as its enum name; TRANSFER_COMPLETE also restarts the
            // retry loop.
            this.state.firstCheckObserve(disposables){ upgradeState ->
                updateUpgradeState(upgradeState)
            }
            this.progress.firstCheckObserve(disposables){
                updateTransferProgress(it.first, it.second)
            }
        }
        // Dart receives true for a GAIA broadcast reporting STATE_CONNECTED, and false for every
        // other broadcast matched here.
        EventChannel(flutterView, DEVICE_CONNECTION_CHANNEL).setStreamHandler(
                object : EventChannel.StreamHandler {
                    private var receiver: BroadcastReceiver? = null
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                        // A fresh receiver is made on each listen so it holds the current sink.
                        receiver = createDeviceConnectionStateChangeReceiver(events)
                        // Both filters register the same receiver object, so the single
                        // unregisterReceiver in onCancel removes both.
                        registerReceiver(receiver, IntentFilter("jp.melvalia.lib.baristacore.gaia.action.CONNECTION_STATE_CHANGED"))
                        registerReceiver(receiver, IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED))
                    }

                    override fun onCancel(arguments: Any?) {
                        unregisterReceiver(receiver)
                        receiver = null
                    }
                }
        )
    }

    override fun onResume() {
        super.onResume()
        // The first check runs 5 seconds later and attempts a connection only if no session is
        // open by then.
        reconnect()
    }

    override fun onPause() {
        // Stopping the loop before pausing keeps connect attempts from running in the background,
        // and it also resets the retry count.
        stopReconnect()
        super.onPause()
    }

    override fun onDestroy() {
        // Ends the DeviceModel subscriptions so they stop calling into this activity after it is
        // destroyed.
        disposables.clear()
        super.onDestroy()
    }

    private fun createDeviceConnectionStateChangeReceiver(
            events: EventChannel.EventSink
    ) = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A GAIA broadcast with any state other than STATE_CONNECTED falls through to the
            // false event; a missing extra reads as 0.
            if (intent.action == "jp.melvalia.lib.baristacore.gaia.action.CONNECTION_STATE_CHANGED") {
                val state = intent.getIntExtra("jp.melvalia.lib.baristacore.gaia.extra.STATE", 0)
                Log.d(TAG, "createDeviceConnectionStateChangeReceiver onReceive BluetoothGaia State " + state)
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    events.success(true)
                    return
                }
            } else if (intent.action == BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED) {
                // For A2DP broadcasts the state is only logged, and the event sent is false.
                val extras = intent.extras
                val state = extras?.getInt(BluetoothProfile.EXTRA_STATE)
                Log.d(TAG, "createDeviceConnectionStateChangeReceiver onReceive BluetoothA2dp State " + state)
            }
            events.success(false)
        }
    }

    private fun toast(result: MethodChannel.Result) {
        Toast.makeText(this, "test", Toast.LENGTH_SHORT).show()
        result.success(true)
    }

    /**
     * With no open session the upgrade is deferred until onGaiaSessionOpen. Either way the reply
     * is true as soon as the request is queued, not when the upgrade finishes.
     */
    private fun upgrade(result: MethodChannel.Result) {
        if (!DeviceModel.connectionState.isGAIASessionOpened.value) {
            requestUpgrade = true
            connect()
        } else {
            startFirmwareUpgrade()
        }
        result.success(true)
    }

    /**
     * Returns without starting anything if there is no connected device or if the last character
     * of its address is not a hex digit. The parity computed here is only logged, so the upgrade
     * runs the same way for either parity.
     */
    private fun startFirmwareUpgrade() {
        // 奇数のアドレスかのか判定
        val address = GaiaLink.getInstance()?.getConnectedDevice()?.address ?: return
        val lastNumber = address.takeLast(1)
        val hexNumber = lastNumber.toIntOrNull(16) ?: return
        val isEvenNumber = hexNumber % 2 == 0
        Log.d(TAG, "${if (isEvenNumber) "偶数" else "奇数"}アドレス")

        // アップグレード
        val file = copyAssetFile(FIRMWARE_FILE_NAME, true)
        // If DataStore has a record for this address, its nickname is put into the device
        // configuration before the upgrade starts.
        dataStore.retrieveDevice(address)?.let { device ->
            DeviceModel.configuration.deviceNickName.update(device.nickName)
        }
        BaristaAPI.Upgrade().startUpgrade(file)
    }

    /**
     * Replies false without touching the upgrade when no session is open, so Dart can tell that
     * nothing was aborted.
     */
    private fun abortUpgrade(result: MethodChannel.Result) {
        if (!DeviceModel.connectionState.isGAIASessionOpened.value) {
            result.success(false)
        } else {
            BaristaAPI.Upgrade().abortUpgrade()
            result.success(true)
        }
    }

    /**
     * Replies true at once; the first connect attempt happens only 5 seconds later, inside the
     * retry loop.
     */
    private fun connect(result: MethodChannel.Result) {
        Log.d(TAG, "connect -> reconnect()")
        reconnect()
        result.success(true)
    }

    private fun disconnect(result: MethodChannel.Result) {
        Log.d(TAG, "disconnect()")
        // Drops any pending retry so it cannot reconnect right after an explicit disconnect, and
        // resets the retry count for the next connect.
        stopReconnect()
        (application as RubTheLampApplication).disconnect()
        result.success(true)
    }

    private fun isConnected(result: MethodChannel.Result) {
        GaiaLink.getInstance()?.apply {
            result.success(this.isConnected())
        } ?: result.success(false)
    }

    private fun getDeviceAddress(result: MethodChannel.Result) {
        // Typed Any? so that Dart gets either the address string or false.
        val address: Any? = GaiaLink.getInstance()?.getConnectedDevice()?.address ?: false
        result.success(address)
    }

    /**
     * The parity of the last address digit picks the side. An address ending in C gives 12, which
     * is even, so the reply is true ("R"); one ending in 7 is odd, so the reply is false ("L").
     */
    private fun getDeviceIsRight(result: MethodChannel.Result) {
        val address = GaiaLink.getInstance()?.getConnectedDevice()?.address ?: return
        val lastNumber = address.takeLast(1)
        val hexNumber = lastNumber.toIntOrNull(16) ?: return
        val isEvenNumber = hexNumber % 2 == 0
        Log.d(TAG, "getDeviceIsRight: ${if (isEvenNumber) "R" else "L"}アドレス")
        result.success(isEvenNumber)
    }

    private fun getUpgradeState(result: MethodChannel.Result) {
        // Each enum name is sent to Flutter unchanged.
        val state = when(DeviceModel.upgradeState.state.value){
            UpgradeState.NONE -> "NONE"
            UpgradeState.IN_PROGRESS -> "IN_PROGRESS"
            UpgradeState.VALIDATION -> "VALIDATION"
            UpgradeState.COMMIT -> "COMMIT"
            UpgradeState.DATA_TRANSFER -> "DATA_TRANSFER"
            UpgradeState.TRANSFER_COMPLETE -> "TRANSFER_COMPLETE"
            UpgradeState.ERROR -> "ERROR"
        }
        result.success(state)
    }

    private fun getDeviceName(result: MethodChannel.Result) {
        result.success(DeviceModel.staticInfo.deviceName.value)
    }

    private fun getApplicationVersion(result: MethodChannel.Result) {
        result.success(DeviceModel.staticInfo.appVer.value)
    }

    private fun getLastConnectedLocation(result: MethodChannel.Result) {
        // Dart gets a map with latitude and longitude, or false when no location has been stored.
        val location: Any = dataStore.retrieveLocation()?.let {
            mapOf("latitude" to it.latitude, "longitude" to it.longitude)
        } ?: false
        result.success(location)
    }

    /**
     * level is checked only for null; any other value gets success and appears in a toast, and
     * nothing else uses it.
     */
    private fun setFindMyDeviceAlertLevel(result: MethodChannel.Result, level: Int?) {
        if (level == null) {
            result.error(
                    "illegal_argument",
                    "level=${level}",
                    null
            )
            return
        }
        result.success(true)
        Toast.makeText(this, "FindMyDevice After success ${level}", Toast.LENGTH_SHORT).show()
    }

    private fun connect() {
        (application as RubTheLampApplication).connect()
    }

    /**
     * Each call removes pending callbacks and posts one check 5 seconds later. If the session is
     * still closed, the check calls connect and, while reconnectCount is below 3, schedules the
     * next check and increments the count. Starting from 0, this gives attempts at 5, 10, 15 and
     * 20 seconds; the fourth attempt finds the count at 3 and calls stopReconnect. A check that
     * finds the session open schedules nothing.
     */
    private fun reconnect() {
        Log.d(TAG, "reconnect()")
        // Clearing first keeps at most one pending check, so repeated calls restart the 5-second
        // wait instead of stacking attempts.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(
                object : Runnable {
                    override fun run() {
                        if (!DeviceModel.connectionState.isGAIASessionOpened.value) {
                            connect()
                            if (reconnectCount < 3) {
                                reconnect()
                                reconnectCount++
                            } else {
                                stopReconnect()
                            }
                        }
                    }
                },
                5000
        )
    }

    private fun stopReconnect() {
        Log.d(TAG, "stopReconnect")
        // The null token removes every callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
        reconnectCount = 0
    }

    private fun updateUpgradeState(upgradeState: UpgradeState) {
        Log.d(TAG, "updateUpgradeState: ${upgradeState.name}")
        if (upgradeState == UpgradeState.TRANSFER_COMPLETE) {
            Log.d(TAG, "updateUpgradeState TRANSFER_COMPLETE and Reconnect: ${upgradeState.name}")
            reconnect()
        }
        val state = when (upgradeState) {
            UpgradeState.NONE -> "NONE"
            UpgradeState.DATA_TRANSFER -> "DATA_TRANSFER"
            UpgradeState.VALIDATION -> "VALIDATION"
            UpgradeState.TRANSFER_COMPLETE -> "TRANSFER_COMPLETE"
            UpgradeState.COMMIT -> "COMMIT"
            UpgradeState.IN_PROGRESS -> "IN_PROGRESS"
            UpgradeState.ERROR -> "ERROR"
        }
        // Resolves to the String overload, which sends the name to Dart.
        updateUpgradeState(state)
    }

    /**
     * Only return code 29 is handled. Its library message is printed to stdout, and a dialog tells
     * the user how to put the earphones into update mode and reconnect; all other codes and the
     * error value are ignored.
     */
    private fun manageError(error: Int, returnCode: Int) {
        when (returnCode) {
            29 ->
            {
                val message = ReturnCodes.getReturnCodesMessage(returnCode)
                println(message)
                showErrorMessage(
                        "更新モードになっていません。",
                        "イヤホンを充電ケースに戻してから、親機のMFBボタンをすばやく2回押し、更新モードにしてから接続しなおしてください。"
                )
            }
        }
    }

    private fun updateUpgradeState(state: String) {
        channel.invokeMethod("updateUpgradeState", state)
    }

    private fun updateTransferProgress(
            percentage: Double, remainingTime: Long
    ) {
        // Progress is sent only during DATA_TRANSFER and only for a positive percentage. For
        // example, percentage 12.5 and remainingTime 90000 give "12.50 %, 残り約 1.50 分", since 90000
        // / 1000 / 60 = 1.5.
        if (DeviceModel.upgradeState.state.value == UpgradeState.DATA_TRANSFER) {
            if (percentage > 0) {
                val format = DecimalFormat()
                format.maximumFractionDigits = 2 // 小数点以下2桁まで。
                format.minimumFractionDigits = 2
                val progress = "${format.format(percentage)} %"
                Log.d(TAG, "updateTransferProgress: $progress | $remainingTime ")
                val remaining = String.format("%.2f", (remainingTime.toFloat() / 1000 / 60))
                updateTransferProgress("$progress, 残り約 $remaining 分")
            }
        }
    }

    private fun updateTransferProgress(progress: String) {
        channel.invokeMethod("updateTransferProgress", progress)
    }

    private fun updateUpgradeComplete() {
        Log.i(TAG, "updateUpgradeComplete(finish)")
        // Sends a fixed "100%" whatever progress was last reported.
        channel.invokeMethod("updateUpgradeFinished", "100%")
    }

    private fun showError(title: String) {
        AlertDialog.Builder(this)
                .setTitle(title)
                .setPositiveButton(R.string.button_ok) { _, _ -> }
                .setCancelable(false)
                .show()
    }

    /**
     * setCancelable(false) means back presses and outside taps do not close it; only the OK
     * button, which does nothing else, does.
     */
    private fun showErrorMessage(title: String, message: String) {
        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok) { _, _ -> }
                .setCancelable(false)
                .show()
    }

    private fun onGaiaSessionOpen() {
        Log.d(TAG, "onGaiaSessionOpen()")
        // An open session ends the retry loop and resets its count.
        stopReconnect()
        if (requestUpgrade) {
            // Cleared before starting, so a later session open does not start a second upgrade.
            requestUpgrade = false
            startFirmwareUpgrade()
        }
    }

    private fun onGaiaSessionClose() {
        Log.d(TAG, "onGaiaSessionClose() then reconnect()")
        val upgradeState = DeviceModel.upgradeState.state.value
        // Outside an upgrade the link stays down until onResume or a connect call starts the loop
        // again.
        if (upgradeState != UpgradeState.NONE) {
            reconnect()
        }
    }
}
