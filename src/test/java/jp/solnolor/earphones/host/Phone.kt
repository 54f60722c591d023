package jp.solnolor.earphones.host

import android.Manifest
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterView
import java.time.Duration
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import jp.melvalia.lib.baristacore.gaia.GaiaLink
import jp.melvalia.lib.baristacore.service.BluetoothLink
import jp.melvalia.rubthelamp.data.DataStore
import jp.melvalia.rubthelamp.data.DeviceModel
import jp.solnolor.earphones.MainActivity
import org.robolectric.android.controller.ActivityController
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.Earphones

/**
 * The host's part, for the start and the tests: Android's (the phone's Bluetooth with the
 * earphone stand-in on its RFCOMM socket, its location, the services the app starts, what the app
 * shows) and Flutter's Dart side (method calls on "barista", the device_connection stream, the
 * app's calls back). Everything it sees goes to show, one line each.
 */
class Phone(
    address: String = "84:39:BE:B2:00:0A",
    name: String = "ZERO AUDIO TWZ-1000 R",
    val show: (String) -> Unit = ::println
) {
    val app: Application = RuntimeEnvironment.getApplication()
    val earphones = Earphones("V14.6432")
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    val a2dp: BluetoothA2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
    private val headset: BluetoothHeadset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
    private val started = ArrayList<Service>()
    private var startId = 0
    private var notifications = PhoneNotifications.posted.size
    private var toasts = 0
    private var dialog: Any? = null
    lateinit var activity: MainActivity
    private var controller: ActivityController<MainActivity>? = null

    init {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp)
        shadowOf(headset).addConnectedDevice(device)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        earphones.setOnLinkEnded { plugSocket() }
        plugSocket().blockConnect()
        FlutterView.setDartHandler { call, _ -> show("call ${call.method}: ${call.arguments}") }
    }

    /**
     * Each RFCOMM link is a new socket, joined to the earphones.
     */
    private fun plugSocket(): ShadowBluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", socket)
        val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
        earphones.attach(shadow.outputStreamSink, shadow.inputStreamFeeder)
        return shadow
    }

    /**
     * Launches MainActivity as Android does, and listens to device_connection from the start: the
     * first link waits for that.
     */
    fun launch(): MainActivity {
        val firstLink = Shadow.extract<ShadowBluetoothSocket>(
            ReflectionHelpers.getStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket"))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller!!.get()
        activity.flutterView.listen(DEVICE_CONNECTION, null) { event -> show("event device_connection: $event") }
        firstLink.unblockConnect()
        waitFor(1.0)
        return activity
    }

    /**
     * Calls a method on "barista" and shows what came back; the reply, or null when none came.
     */
    fun call(method: String, arguments: Any? = null): Any? {
        var reply: Any? = null
        var replied = false
        activity.flutterView.callMethod("barista", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                replied = true
                reply = result
                show("$method -> $result")
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                replied = true
                reply = "error $errorCode"
                show("$method -> error $errorCode: $errorMessage")
            }

            override fun notImplemented() {
                replied = true
                reply = "not implemented"
                show("$method -> not implemented")
            }
        })
        waitFor(0.2)
        if (!replied) show("$method -> no reply")
        return reply
    }

    /** N seconds pass on the app's clock and looper, while the earphones answer in real time. */
    fun waitFor(seconds: Double) {
        val steps = (seconds * 10).toInt().coerceAtLeast(1)
        repeat(steps) { step() }
    }

    /** Waits until the condition holds, for at most seconds on the app's clock. */
    fun until(seconds: Double = 30.0, condition: () -> Boolean): Boolean {
        repeat((seconds * 10).toInt()) {
            if (condition()) return true
            step()
        }
        return condition()
    }

    private fun step() {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        startServices()
        showWhatTheAppShows()
    }

    /**
     * The host starts the services that the app starts: the one that runs, else a new one, which is
     * destroyed when it stops itself (a bound one runs on).
     */
    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            val service = PhoneServices.running.firstOrNull { it.javaClass == type }
                ?: Robolectric.buildService(type, intent).create().get().also { started.add(it) }
            service.onStartCommand(intent, 0, ++startId)
            if (shadowOf(service).isStoppedBySelf && started.remove(service)) service.onDestroy()
            shadowOf(service).lastForegroundNotification?.let {
                show("foreground notification: ${it.extras.getCharSequence("android.title")}")
                notifications = PhoneNotifications.posted.size
            }
        }
    }

    private fun showWhatTheAppShows() {
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount()
            show("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val latest = ShadowAlertDialog.getLatestAlertDialog()
        if (latest != null && latest !== dialog) {
            dialog = latest
            show("dialog: ${shadowOf(latest).title} / ${shadowOf(latest).message}")
        }
        while (notifications < PhoneNotifications.posted.size) {
            val extras = PhoneNotifications.posted[notifications++].extras
            show("notification: ${extras.getCharSequence("android.title")}: ${extras.getCharSequence("android.text")}")
        }
    }

    fun setA2dpConnected(connected: Boolean) {
        val state = if (connected) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED
        shadowOf(a2dp).addDevice(device, state)
        app.sendBroadcast(Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            .putExtra(BluetoothProfile.EXTRA_STATE, state)
            .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE,
                if (connected) BluetoothProfile.STATE_DISCONNECTED else BluetoothProfile.STATE_CONNECTED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        waitFor(0.2)
    }

    /** Bluetooth off also ends the link to the earphones. */
    fun setBluetoothEnabled(enabled: Boolean) {
        shadowOf(adapter).setEnabled(enabled)
        val states = if (enabled) listOf(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON)
        else listOf(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF)
        if (!enabled) earphones.dropLink()
        for (state in states) {
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
        waitFor(0.5)
    }

    /** The phone's last known location. */
    fun setLocation(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    /**
     * Ends the app's run, so that the next test's application starts as in a new process: the
     * app keeps singletons, which Robolectric does not reset.
     */
    fun close() {
        controller?.pause()?.stop()?.destroy()
        PhoneServices.running.clear()
        earphones.dropLink()
        // The link's reader thread reports the link's end to the main looper; that report is
        // handled here, not in the next test's setup, where this app's context is gone.
        Thread.getAllStackTraces().keys.filter { it.name == "GAIABREDRService" }.forEach { it.join(1000) }
        shadowOf(Looper.getMainLooper()).idle()
        for (type in listOf(GaiaLink::class.java, BluetoothLink::class.java)) {
            ReflectionHelpers.setStaticField(type, "ourInstance", null)
        }
        ReflectionHelpers.setStaticField(DataStore::class.java, "storedInstance", null)
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        DeviceModel.connectionState.isGAIASessionOpened.update(false)
        DeviceModel.staticInfo.deviceName.update("")
        DeviceModel.staticInfo.deviceAddress.update("")
    }

    companion object {
        const val DEVICE_CONNECTION = "kh.melvalia.jp/barista/device_connection"
    }
}
