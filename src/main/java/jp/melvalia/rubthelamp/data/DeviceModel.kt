/*
 * Keeps one shared copy of the connected accessory's state and keeps it in step with the device
 * through BaristaAPI. Update and set methods send requests through the Basics and Equalizers
 * command objects. The device's replies come back on the listener callbacks below, which write
 * values into the Variable holders in staticInfo and configuration. Saved per-device data is
 * looked up in DataStore by staticInfo.deviceAddress, so that address must be filled in first.
 */
package jp.melvalia.rubthelamp.data

import android.util.Log

import jp.melvalia.lib.barista.plugin.panoem.PanoemVendorListener
import jp.melvalia.lib.baristacore.BaristaAPI

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

object DeviceModel : PanoemVendorListener(), BaristaAPI.BasicsListener, BaristaAPI.EqualizerListener {

    private const val TAG = "DeviceModel"

    internal val basicsCommand = BaristaAPI.Basics()
    private val equalizerCommand = BaristaAPI.Equalizers()

    /**
     * DataStore.getInstance() is called again on every access; the instance is not cached here.
     */
    private val dataStore: DataStore
        get() = DataStore.getInstance()

    private var savedIdentity: DeviceIdentity? = null

    fun setIdentity(deviceIdentity: DeviceIdentity?) {
        savedIdentity = deviceIdentity
    }

    val connectionState = DeviceConnectionState()
    val staticInfo = DeviceStaticInfo()
    val dynamicInfo = DeviceDynamicInfo()
    val configuration = DeviceConfiguration()
    val upgradeState = DeviceUpgradeState()

    /**
     * Looked up in DataStore by the current address rather than taken from savedIdentity. The
     * result is null when nothing is stored for that address.
     */
    fun getIdentity(): DeviceIdentity? = dataStore.retrieveDevice(staticInfo.deviceAddress.value)

    /**
     * For example, a battery level of 29 gives false, while 30 or more gives true.
     */
    val upgradable: Boolean
        get() = dynamicInfo.batteryRemaining.value >= 30

    fun subscribeUpdate() {
    }

    /**
     * Each step is awaited in turn because updateConfiguration looks up saved data by the address
     * that updateStaticInfo writes.
     */
    fun updateAll() {
        GlobalScope.launch {
            updateStaticInfo().await()
            updateDynamicInfo().await()
            updateConfiguration().await()
            Log.d(TAG, "UpdateAll requested")
        }
    }

    fun updateStaticInfo(): Deferred<Unit> =
        GlobalScope.async {
            Log.d(TAG, "updateStaticInfo")
            // Takes the first connected device whose address passes checkSupportdDevice. If no
            // such device exists, the address and name keep their previous values.
            BaristaAPI
                .Bluetooth()
                .connectedDevices
                ?.find { checkSupportdDevice(it.address) }
                ?.run {
                    staticInfo.deviceAddress.update(address)
                    staticInfo.deviceName.update(name)
                }
            // The reply is handled in onGetApplicationVersion, which fills staticInfo.appVer.
            basicsCommand.getApplicationVersion()
        }

    fun updateDynamicInfo(): Deferred<Int> =
        GlobalScope.async {
            Log.d(TAG, "updateDynamicInfo")
        }

    fun updateConfiguration(): Deferred<Unit> =
        GlobalScope.async {
            Log.d(TAG, "updateConfiguration")
            // The nickname is copied only when DataStore holds a record for the current address.
            dataStore.retrieveDevice(staticInfo.deviceAddress.value)?.run {
                configuration.deviceNickName.update(nickName)
            }
            // The reply is applied in onGetAudioPromptLanguage.
            basicsCommand.getAudioPromptLanguage()
        }

    fun updateAudioCodec(): Deferred<Int> =
        GlobalScope.async {
            Log.d(TAG, "updateAudioCodec")
        }

    /**
     * Does nothing when no record is stored for the current address. Otherwise the record is saved
     * before the observed nickname changes.
     */
    fun setDeviceNickName(name: String) {
        dataStore.retrieveDevice(staticInfo.deviceAddress.value)?.run {
            this.nickName = name
            dataStore.saveDevice(this)
            configuration.deviceNickName.update(name)
        }
    }

    fun setModelColor(modelColor: ModelColor) {
    }

    fun setA2DPOptionCodecs(codecs: List<A2DPOptionCodecs>) {
    }

    fun setAmbientEnhancerSetting(settings: Boolean) {
    }

    fun setBassBoost(isEnabled: Boolean) {
        equalizerCommand.setBassBoostControl(isEnabled)
    }

    fun setNoiseCancellingMode(mode: NoiseCancelling) {
        if (mode == NoiseCancelling.UNSET) {
            Log.w(TAG, "setNoiseCancellingMode: invalid mode")
            return
        }
    }

    fun setAutoPowerOffMode(mode: AutoPowerOffMode, time: AutoPowerOffTime) {
        // Mode is checked before time, so when both are invalid only the mode warning is logged.
        if(mode == AutoPowerOffMode.UNSET){
            Log.w(TAG, "setAutoPowerOffMode: invalid mode")
            return
        }

        if(time == AutoPowerOffTime.UNDEFINED){
            Log.w(TAG, "setAutoPowerOffMode: invalid time")
            return
        }
    }

    fun setAudioPromptLanguage(language: AudioPromptLanguage) {
        // UNSET is dropped without a log. Any other value sends its rawValue, and
        // onSetAudioPromptLanguage then reads the language back.
        if(language != AudioPromptLanguage.UNSET){
            basicsCommand.setAudioPromptLanguage(language.rawValue)
        }
    }

    /* BasicsListener */
    override fun onUserActionNotification(actionId: Int) {
    }

    override fun onGetApplicationVersion(payload: ByteArray) {
        // String(payload) decodes the bytes with the platform default charset, which is UTF-8 on
        // Android.
        Log.d(TAG, "onGetApplicationVersion: $payload : ${String(payload)}")
        staticInfo.appVer.update(String(payload))
    }

    override fun onGetApiVersion(highestVersion: Int, majorVersion: Int, minorVersion: Int) {
    }

    override fun onGetAudioPromptLanguage(audioPromptLanguage: Int) {
        Log.d(TAG, "onGetAudioPromptLanguage: $audioPromptLanguage")

        val language = AudioPromptLanguage.from(audioPromptLanguage)

        // When from returns null, the stored language is left unchanged.
        if(language != null){
            configuration.audioPromptLanguage.update(language)
        }
    }

    override fun onSetAudioPromptLanguage() {
        Log.d(TAG, "onSetAudioPromptLanguage")

        // Reading back after the set means configuration shows what the device reports, not what
        // was requested.
        basicsCommand.getAudioPromptLanguage()
    }

    override fun onSetLedControl() {
    }

    override fun onGetLedControl(isLedOn: Boolean) {
    }

    override fun onBatteryLevelUpdate(batteryLevel: Int) {
    }

    override fun onGetCurrentBatteryLevel(batteryLevel: Int) {
    }

    /*　EqualizerListener　*/
    override fun onGetEQControl(enable: Boolean) {
    }

    override fun onSetEQControl() {
    }

    override fun onSet3DEnhancementControl() {
    }

    override fun onGet3DEnhancementControl(enable: Boolean) {
    }

    override fun onSetEQParameter() {
    }

    override fun onGetEQParameter(index: Int, gain: Int) {
    }

    override fun onSetUserEQControl() {
    }

    override fun onGetUserEQControl(enable: Boolean) {
    }

    override fun onGetMasterGain(gain: Int) {
    }

    override fun onSetBassBoostControl() {
        Log.d(TAG, "onSetBassBoostControl")
        // Same read-back pattern: setBassBoost leads here, and the reply lands in onGetBassBoost.
        equalizerCommand.getBassBoostControl()
    }

    override fun onGetBassBoost(enable: Boolean) {
        Log.d(TAG, "onGetBassBoost: $enable")
        configuration.bassBoostEnabled.update(enable)
    }

    /*　Customized methods　*/

    /**
     * 対応製品かどうか
     * @return true: 対応製品, false: その他
     */
    fun checkSupportdDevice(bdAddress: String): Boolean {
        // Only the input is lowercased, so upper-case hex letters in the address are compared in
        // lower case against both ranges.
        val supported = bdAddress.toLowerCase() in Constants.BD_ADDRESS_RANGE || bdAddress.toLowerCase() in Constants.BD_ADDRESS_RANGE_2

        if (supported) {
            Log.i(TAG, "This device is supported: address=$bdAddress")
        } else {
            Log.w(TAG, "This device is NOT supported: address=$bdAddress")
        }

        return supported
    }
}
