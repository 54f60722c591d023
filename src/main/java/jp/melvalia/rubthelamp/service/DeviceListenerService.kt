/*
 * Turns Bluetooth adapter, A2DP, headset and GAIA callbacks from the base service into updates of
 * DeviceModel's shared state: connection events go to its subjects and flags go to its Variables.
 * An A2DP connection from a device that passes checkSupportdDevice starts GAIA, and an opened GAIA
 * session triggers updateAll and subscribeUpdate. When the adapter turns off or a supported device
 * drops, the last location is stored and the saved device name and address are emptied. The one
 * subscription made here lives in disposables and is cleared in onDestroy.
 */
package jp.melvalia.rubthelamp.service

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.util.Log

import io.reactivex.disposables.CompositeDisposable

import jp.melvalia.lib.baristacore.BaristaAPI
import jp.melvalia.lib.baristacore.BaristaService
import jp.melvalia.rubthelamp.bluetooth.BluetoothA2dpConfig
import jp.melvalia.rubthelamp.data.DataStore
import jp.melvalia.rubthelamp.data.DeviceConnectionEvent
import jp.melvalia.rubthelamp.data.DeviceIdentity
import jp.melvalia.rubthelamp.data.DeviceModel
import jp.melvalia.rubthelamp.data.SourceDeviceInfo

class DeviceListenerService : BaristaService() {
  private val disposables = CompositeDisposable()

  override fun onCreate() {
    super.onCreate()
    // Variable.observe delivers the current value at once and every later change on the main
    // thread, so a check is queued each time a valid version appears.
    DeviceModel.staticInfo.applicationVersion.observe(disposables) {
      if (it.isValid()) UpgradeCheckIntentService.startActionCheckUpgrade(this)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    disposables.clear()
  }

  override fun onBluetoothDisabled() {
    Log.i(TAG, "onBluetoothDisabled")
    DeviceModel.connectionState.isBluetoothEnabled.update(false)

    // Location and identity are cleared only if the stored address passes checkSupportdDevice;
    // empty strings then mean no current device.
    if (DeviceModel.checkSupportdDevice(DeviceModel.staticInfo.deviceAddress.value)) {
      DeviceLocationManager.setDisconnectedLocation()
      DeviceModel.staticInfo.deviceName.update("")
      DeviceModel.staticInfo.deviceAddress.update("")
    }
  }

  override fun onBluetoothEnabled() {
    Log.i(TAG, "onBluetoothEnabled")
    DeviceModel.connectionState.isBluetoothEnabled.update(true)
  }

  override fun onBluetoothAudioAvailable(proxy: BluetoothA2dp?) {
    Log.i(TAG, "onBluetoothAudioAvailable")
    // Handle an A2DP device that is already connected as a new connection.
    if (proxy != null) BaristaAPI.Bluetooth().connectedA2dpDevice?.let { a2dpDevice ->
      onBluetoothAudioConnected(a2dpDevice)
    }
  }

  override fun onBluetoothAudioConnected(device: BluetoothDevice) {
    Log.i(TAG, "onBluetoothAudioConnected")
    if (!DeviceModel.checkSupportdDevice(device.address)) {
      // These variables correspond to our client device, so if connected device is our client,
      // this method keep going
      return
    }

    // GAIA is started before subscribers hear of the A2DP connection.
    connectGaia(device)

    DeviceModel.connectionState.a2dpSubject.onNext(DeviceConnectionEvent(device, true))

    // Codec info is refreshed for every supported connection, while the DeviceModel codec update
    // also needs this device to be the stored one.
    SourceDeviceInfo.codecInfo.update(BluetoothA2dpConfig.codecInfo)
    // Update flags that depend on the source device
    if (device.address == DeviceModel.staticInfo.deviceAddress.value) {
      DeviceModel.updateAudioCodec().start()
    }
  }

  override fun onBluetoothAudioDisconnected(device: BluetoothDevice) {
    Log.i(TAG, "onBluetoothAudioDisconnected")
    // App version state is reset on any A2DP disconnect, supported or not.
    DeviceModel.staticInfo.getAppVer.update(false)
    DeviceModel.staticInfo.appVer.update("")
    DeviceModel.connectionState.a2dpSubject.onNext(DeviceConnectionEvent(device, false))

    // The non-empty checks skip this after onBluetoothDisabled has already cleared name and
    // address, so one loss of connection stores the location once.
    if (DeviceModel.checkSupportdDevice(device.address) &&
        DeviceModel.staticInfo.deviceName.value.isNotEmpty() &&
        DeviceModel.staticInfo.deviceAddress.value.isNotEmpty()) {
      DeviceLocationManager.setDisconnectedLocation()
      DeviceModel.staticInfo.deviceName.update("")
      DeviceModel.staticInfo.deviceAddress.update("")
    }
  }

  override fun onBluetoothHeadsetConnected(device: BluetoothDevice) {
    Log.i(TAG, "onBluetoothHeadsetConnected")
    DeviceModel.connectionState.headsetSubject.onNext(DeviceConnectionEvent(device, true))
  }

  override fun onBluetoothHeadsetDisconnected(device: BluetoothDevice) {
    Log.i(TAG, "onBluetoothHeadsetDisconnected")
    DeviceModel.connectionState.headsetSubject.onNext(DeviceConnectionEvent(device, false))
  }

  override fun onGaiaConnected(device: BluetoothDevice) {
    Log.i(TAG, "onGaiaConnected")
    val instance = DataStore.getInstance()
    // Only unknown addresses get a new identity, so a reconnect keeps the stored record.
    if (instance.retrieveDevice(device.address) == null) {
      instance.saveDevice(DeviceIdentity.initWith(device))
    }
    DeviceModel.connectionState.gaiaSubject.onNext(DeviceConnectionEvent(device, true))
  }

  override fun onGaiaDisconnected(nullableDevice: BluetoothDevice?) {
    Log.i(TAG, "onGaiaDisconnected")
    // A null device publishes nothing and leaves isGAIASessionOpened unchanged.
    DeviceModel.connectionState?.let { connectionState ->
      nullableDevice?.let { device ->
        connectionState.gaiaSubject.onNext(DeviceConnectionEvent(device, false))
        connectionState.isGAIASessionOpened.update(false)
      }
    }
  }

  override fun onGaiaSessionOpened() {
    Log.i(TAG, "onGaiaSessionOpened")
    with(DeviceModel) {
      updateAll()
      connectionState.isGAIASessionOpened.update(true)
      subscribeUpdate()
    }
  }

  companion object {
    private const val TAG = "DeviceListenerService"
  }
}
