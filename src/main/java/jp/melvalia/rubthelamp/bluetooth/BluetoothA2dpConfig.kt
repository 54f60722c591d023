/*
 * Reads and changes the A2DP codec settings of the connected A2DP device by calling BluetoothA2dp
 * methods through reflection. Each property fetches the profile and codec status again on every
 * access, so nothing is cached. codecStatus is the shared source for codecConfig, codecInfo and
 * selectableCodecList. The setters pick or build a BluetoothCodecConfig and pass it to
 * setCodecConfig. Reflection failures are logged and leave results null, empty or default.
 */
package jp.melvalia.rubthelamp.bluetooth

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothCodecConfig
import android.bluetooth.BluetoothCodecStatus
import android.bluetooth.BluetoothDevice
import android.util.Log
import jp.melvalia.lib.baristacore.BaristaAPI
import jp.melvalia.rubthelamp.data.CodecInfo

object BluetoothA2dpConfig {

    private const val TAG = "BluetoothA2dpConfig"

    val bluetoothA2dp: BluetoothA2dp? get() = BaristaAPI.Bluetooth().a2dpProfile

    private val codecStatus: BluetoothCodecStatus?
        get() {
            var status: BluetoothCodecStatus? = null
            bluetoothA2dp?.let {
                try {
                    // getCodecStatus is looked up by name at runtime; any exception from the
                    // lookup, call or cast is caught and logged, and status stays null.
                    val method = it.javaClass.getMethod("getCodecStatus", BluetoothDevice::class.java)
                    status = method.invoke(it, BaristaAPI.Bluetooth().connectedA2dpDevice) as BluetoothCodecStatus
                } catch (e: Exception) {
                    Log.e(TAG, "Failed: ${e.localizedMessage}")
                }
            }
            return status
        }

    val codecConfig: BluetoothCodecConfig? get() = codecStatus?.codecConfig

    val codecInfo: CodecInfo
        get() {
            // With no readable codec status, a default CodecInfo is returned instead of null.
            var info = CodecInfo()
            codecStatus?.let {
                info = CodecInfo(it.codecConfig)
            }
            Log.d("DEBUG", "CodecInfo: ${info.type}, ${info.ldacSpecific}")
            return info
        }

    val selectableCodecList: MutableList<CodecInfo>
        get() {
            val list = mutableListOf<CodecInfo>()
            codecStatus?.let {
                // Stays empty when the codec status cannot be read.
                for (codec in it.codecsSelectableCapabilities) {
                    list.add(CodecInfo(codec))
                }
            }
            return list
        }

    fun setCodecType(codecType: CodecInfo.CodecType) {
        codecStatus?.let {
            var codecConfig: BluetoothCodecConfig? = null
            // Uses the first selectable capability whose type matches; if none matches, no change
            // is sent.
            for (c in it.codecsSelectableCapabilities) {
                if (CodecInfo.CodecType.from(c) == codecType) {
                    codecConfig = c
                    break
                }
            }
            codecConfig?.let { c ->
                c.codecPriority = BluetoothCodecConfig.CODEC_PRIORITY_HIGHEST
                setCodecConfig(c)
            }
        }
    }

    fun setLDACPlaybackQuality(codecSpecific1: CodecInfo.LDACPlaybackQuality) {
        codecConfig?.let {
            // Copies every field of the current config and replaces only codecSpecific1 with the
            // chosen quality's value.
            val config = BluetoothCodecConfig(it.codecType, it.codecPriority,
                it.sampleRate, it.bitsPerSample, it.channelMode,
                codecSpecific1.value, it.codecSpecific2, it.codecSpecific3, it.codecSpecific4)
            setCodecConfig(config)
        }
    }

    val LDACPlaybackQuality: CodecInfo.LDACPlaybackQuality
    get() {
        // Falls back to LDAC_DEFAULT when no codec config can be read.
        var r = CodecInfo.LDACPlaybackQuality.LDAC_DEFAULT
        codecConfig?.let {
            r = CodecInfo.LDACPlaybackQuality.from(it)
        }
        return r
    }

    fun setCodecConfig(codecConfig: BluetoothCodecConfig) {
        bluetoothA2dp?.let {
            try {
                // The preference is applied to whichever device connectedA2dpDevice returns at
                // call time, and errors are only logged.
                val m = it.javaClass.getMethod("setCodecConfigPreference",
                    BluetoothDevice::class.java, BluetoothCodecConfig::class.java)
                m.invoke(it, BaristaAPI.Bluetooth().connectedA2dpDevice, codecConfig)
            } catch (e: Exception) {
                Log.e(TAG, "Failed: ${e.message}")
            }
        }
    }
}
