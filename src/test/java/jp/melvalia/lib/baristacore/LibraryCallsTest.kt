/*
 * Exercises Barista's public calls end to end. A launched phone opens a GAIA session, and a
 * BaristaReceiver passes responses and notifications to two recording listeners, which write text
 * into heard. Each test waits until the text it expects appears there. The earphones object
 * answers the commands, and tests also inspect it or change it to trigger notifications.
 */
package jp.melvalia.lib.baristacore

import android.bluetooth.BluetoothCodecConfig
import android.bluetooth.BluetoothCodecStatus
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import jp.melvalia.lib.barista.plugin.panoem.PanoemVendorCommand
import jp.melvalia.lib.barista.plugin.panoem.PanoemVendorListener
import jp.melvalia.lib.baristacore.model.equalizer.parameters.ParameterType
import jp.melvalia.rubthelamp.bluetooth.BluetoothA2dpConfig
import jp.melvalia.rubthelamp.data.AudioPromptLanguage
import jp.melvalia.rubthelamp.data.CodecInfo
import jp.melvalia.rubthelamp.data.DeviceModel
import jp.solnolor.earphones.host.Phone
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The library's calls as a caller makes them, with the app connected to the earphone stand-in;
 * the answers come back through a BaristaReceiver of the test's own.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {
    /**
     * Listener callbacks append to this list while the test thread polls it in hears, so it is
     * synchronized.
     */
    private val heard = java.util.Collections.synchronizedList(ArrayList<String>())
    private val phone = Phone { }
    private val earphones = phone.earphones

    /**
     * A single object acts as the base listener, the basics listener and the equalizer listener.
     * Each callback a test checks writes a fixed text with its values; the others do nothing.
     */
    private val recorder = object : BaristaAPI.Listener(), BaristaAPI.BasicsListener, BaristaAPI.EqualizerListener {
        override fun onBatteryLevelUpdate(level: Int) { heard.add("battery update $level") }
        override fun onGetCurrentBatteryLevel(level: Int) { heard.add("battery $level") }
        override fun onGetApiVersion(major: Int, minor: Int, patch: Int) { heard.add("api $major.$minor.$patch") }
        override fun onGetApplicationVersion(version: ByteArray) {}
        override fun onSetLedControl() { heard.add("led set") }
        override fun onGetLedControl(ledState: Boolean) { heard.add("led $ledState") }
        override fun onGetAudioPromptLanguage(language: Int) {}
        override fun onSetAudioPromptLanguage() {}
        override fun onUserActionNotification(type: Int) { heard.add("user action $type") }
        override fun onGet3DEnhancementControl(enabled: Boolean) { heard.add("3d $enabled") }
        override fun onGetBassBoost(enabled: Boolean) {}
        override fun onGetEQControl(enabled: Boolean) {}
        override fun onGetEQParameter(param: Int, value: Int) { heard.add("band $param $value") }
        override fun onGetMasterGain(gain: Int) { heard.add("master gain $gain") }
        override fun onGetUserEQControl(enabled: Boolean) { heard.add("user eq $enabled") }
        override fun onSet3DEnhancementControl() { heard.add("3d set") }
        override fun onSetBassBoostControl() {}
        override fun onSetEQControl() {}
        override fun onSetEQParameter() { heard.add("parameter set") }
        override fun onSetUserEQControl() { heard.add("user eq set") }
    }

    /**
     * Failures are written with the command in hex, so command 0x0204 with reason 5 becomes
     * "failure 204 5".
     */
    private val vendorRecorder = object : PanoemVendorListener() {
        override fun onGetNoiseCancellingMode(mode: Int) { heard.add("noise cancelling $mode") }
        override fun onSetNoiseCancellingMode() { heard.add("noise cancelling set") }
        override fun onFailure(command: Int, reason: Int) { heard.add("failure ${Integer.toHexString(command)} $reason") }
    }

    @Before
    fun connect() {
        // Adds PARTITION to Barista.features with a bitwise OR, keeping the other features, before
        // the phone launches.
        Barista.features = Barista.features or Barista.PARTITION
        phone.launch()
        // No test starts until the GAIA session is open.
        assertTrue(phone.until { DeviceModel.connectionState.isGAIASessionOpened.value })
        val receiver = BaristaReceiver()
        // The keys choose the listener for each group: 1 and 4 go to recorder, and 16 goes to
        // vendorRecorder.
        receiver.registerListeners(mapOf(1 to recorder, 4 to recorder, 16 to vendorRecorder))
        // Both actions are registered, so responses and notifications alike reach the receiver.
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(receiver, IntentFilter().apply {
            addAction(BaristaReceiver.ACTION_HANDLE_RESPONSE)
            addAction(BaristaReceiver.ACTION_HANDLE_NOTIFICATION)
        })
    }

    @After
    fun close() = phone.close()

    /**
     * Asserts that the text turns up in heard while waiting with phone.until(5.0); the text itself
     * serves as the failure message.
     */
    private fun hears(what: String) = assertTrue(what, phone.until(5.0) { heard.contains(what) })

    @Test
    fun basicsReadTheBatteryItsThresholdAndTheApiVersion() {
        val basics = BaristaAPI.Basics()
        // 3900 is the level the earphones report before setBatteryLevel changes it.
        basics.getCurrentBatteryLevel()
        hears("battery 3900")
        // The new level, 3700, is below the 3800 passed here, and it comes back as an update.
        basics.subscribeBatteryUpdate(3800)
        // The pause lets the subscription reach the earphones before the level changes.
        phone.waitFor(0.5)
        earphones.setBatteryLevel(3700)
        hears("battery update 3700")
        // A raw command sent through sendCommand; its answer arrives through onGetApiVersion as
        // 1.2.3.
        basics.sendCommand(0x0300)
        hears("api 1.2.3")
    }

    @Test
    fun basicsSetTheLedAndTheAudioPromptLanguage() {
        val basics = BaristaAPI.Basics()
        // Setting the LED and then reading it back confirms that false round-trips.
        basics.setLedControl(false)
        hears("led set")
        basics.getLedControl()
        hears("led false")

        // This goes through DeviceModel rather than the listeners. The check is therefore on the
        // configuration state and on the raw value the earphones stored.
        DeviceModel.setAudioPromptLanguage(AudioPromptLanguage.ENGLISH)
        assertTrue(phone.until { DeviceModel.configuration.audioPromptLanguage.value == AudioPromptLanguage.ENGLISH })
        assertEquals(AudioPromptLanguage.ENGLISH.rawValue, earphones.audioPromptLanguage)
    }

    @Test
    fun basicsSubscribeToUserActionsAndStatusNotifications() {
        val basics = BaristaAPI.Basics()
        basics.subscribeUserActions()
        // Lets the subscription register before the action is sent.
        phone.waitFor(0.5)
        earphones.userAction(7)
        hears("user action 7")

        // Subscribing and unsubscribing are checked through the earphones' registration of the
        // pair 1099, 4, not through a callback.
        basics.subscribeStatusUpdate(30, 0)
        assertTrue(phone.until { earphones.isRegistered(1099, 4) })
        basics.unsubscribeStatusUpdate()
        assertTrue(phone.until { !earphones.isRegistered(1099, 4) })
    }

    @Test
    fun equalizersSetAndGetTheirControls() {
        // Bass boost is checked through DeviceModel's configuration, because recorder ignores the
        // bass boost callbacks.
        DeviceModel.setBassBoost(true)
        assertTrue(phone.until { DeviceModel.configuration.bassBoostEnabled.value })

        val equalizers = BaristaAPI.Equalizers()
        equalizers.set3DEnhancementControl(true)
        hears("3d set")
        equalizers.get3DEnhancementControl()
        hears("3d true")
        equalizers.setUserEQControl(true)
        hears("user eq set")
        equalizers.getUserEQControl()
        hears("user eq true")
    }

    @Test
    fun equalizersSetAndGetABandParameterAndTheMasterGain() {
        val equalizers = BaristaAPI.Equalizers()
        // The answer to the read carries both band and value, so it must match the -120 just
        // written to band 2.
        equalizers.setEQParameter(2, ParameterType.GAIN.ordinal, -120)
        hears("parameter set")
        equalizers.getEQParameter(2, ParameterType.GAIN.ordinal)
        hears("band 2 -120")
        // Writing gain 60 to band 0 is what getMasterGain then reports.
        equalizers.setEQParameter(0, ParameterType.GAIN.ordinal, 60)
        equalizers.getMasterGain()
        hears("master gain 60")
    }

    @Test
    fun aPartitionWriteKeepsTheFileOnTheEarphones() {
        val file = File(phone.app.filesDir, "partition.bin")
        // 150 bytes of a repeating pattern, so a chunk that is missing or out of order changes the
        // compared content.
        file.writeBytes(ByteArray(150) { (it * 3).toByte() })
        BaristaAPI.Partitions().writePartition(file)
        // Waits on the size first, then compares every byte with the file.
        assertTrue(phone.until { earphones.partitionContent().size == 150 })
        assertArrayEquals(file.readBytes(), earphones.partitionContent())
    }

    @Test
    fun aPartitionThatIsAlreadyOpenFailsTheWriteAndTheNextWriteRuns() {
        val file = File(phone.app.filesDir, "partition.bin")
        file.writeBytes(ByteArray(150) { (it * 3).toByte() })
        // With the partition marked open, the write fails; the test sees this only as a
        // PartitionGaiaHandler log entry.
        earphones.partitionOpen = true
        BaristaAPI.Partitions().writePartition(file)
        assertTrue(phone.until(5.0) { ShadowLog.getLogsForTag("PartitionGaiaHandler").any { it.msg == "onWritePartitionFailure" } })

        earphones.partitionOpen = false
        // After the failure, clearing the flag lets a new write of the same file finish, so the
        // failed write left no transfer in the way.
        BaristaAPI.Partitions().writePartition(file)
        assertTrue(phone.until { earphones.partitionContent().size == 150 })
    }

    @Test
    fun vendorCommandsSetGetAndNotify() {
        val command = PanoemVendorCommand()
        command.setNoiseCancellingMode(2)
        hears("noise cancelling set")
        command.getNoiseCancellingMode()
        hears("noise cancelling 2")
        command.subscribeNoiseCancellingModeChanged()
        // The subscription shows up on the earphones as the registration 0x3A, 3.
        assertTrue(phone.until { earphones.isRegistered(0x3A, 3) })
        // Changing value 0x0203 on the earphones sends a notification, which reaches
        // onGetNoiseCancellingMode with 3.
        earphones.setPanoemValue(0x0203, byteArrayOf(3))
        hears("noise cancelling 3")
    }

    @Test
    fun acknowledgementsWithAnotherStatusReportTheFailure() {
        val vendor = BaristaAPI.Vendor()
        // The earphones acknowledge 0x0204 with status 5 and 0x0299 with status 1. In both cases
        // the vendor listener's onFailure receives the command and that status.
        vendor.sendCommand(0x3A, 0x0204, byteArrayOf(1, 2))
        hears("failure 204 5")
        vendor.sendCommand(0x3A, 0x0299, byteArrayOf())
        hears("failure 299 1")
    }

    @Test
    fun aRequestThatIsNeverAcknowledgedTimesOut() {
        // With the link down, getModelId never gets an answer.
        phone.call("disconnect")
        phone.waitFor(1.0)
        PanoemVendorCommand().getModelId()
        // No timeout is logged after 4 seconds, but one is after 5.5 seconds, which bounds when
        // VendorGaiaHandler gives up.
        phone.waitFor(4.0)
        assertFalse(ShadowLog.getLogsForTag("VendorGaiaHandler").any { it.msg == "onTimeout" })
        phone.waitFor(1.5)
        assertTrue(ShadowLog.getLogsForTag("VendorGaiaHandler").any { it.msg == "onTimeout" })
    }

    @Test
    fun connectOutsideBackgroundModeIsRefused() {
        // connect requires background mode, which this test never set, so it throws.
        assertThrows(IllegalStateException::class.java) { Barista.connect(phone.app, phone.device) }
    }

    @Test
    fun a2dpCodecSettingsGoToThePhonesProfile() {
        // An LDAC config with codecSpecific1 1000 becomes the phone's current codec status, with
        // LDAC and AAC both selectable.
        val ldac = BluetoothCodecConfig.Builder().setCodecType(BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC)
            .setSampleRate(BluetoothCodecConfig.SAMPLE_RATE_96000).setCodecSpecific1(1000).build()
        val aac = BluetoothCodecConfig.Builder().setCodecType(BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC).build()
        shadowOf(phone.a2dp).setCodecStatus(phone.device, BluetoothCodecStatus.Builder().setCodecConfig(ldac)
            .setCodecsLocalCapabilities(listOf(ldac, aac)).setCodecsSelectableCapabilities(listOf(ldac, aac)).build())
        // The current config reads back as LDAC, and its codecSpecific1 of 1000 maps to
        // LDAC_OPTIMIZED_AUDIO.
        assertEquals(CodecInfo.CodecType.CODEC_TYPE_LDAC, BluetoothA2dpConfig.codecInfo.type)
        assertEquals(CodecInfo.LDACPlaybackQuality.LDAC_OPTIMIZED_AUDIO, BluetoothA2dpConfig.LDACPlaybackQuality)

        BluetoothA2dpConfig.setLDACPlaybackQuality(CodecInfo.LDACPlaybackQuality.LDAC_BEST_EFFORT)
        // The quality reaches the phone's profile as a codec preference: LDAC_BEST_EFFORT is
        // written as codecSpecific1 1003.
        assertEquals(1003L, shadowOf(phone.a2dp).getCodecConfigPreference(phone.device)!!.codecSpecific1)
        BluetoothA2dpConfig.setCodecType(CodecInfo.CodecType.CODEC_TYPE_AAC)
        val preference = shadowOf(phone.a2dp).getCodecConfigPreference(phone.device)!!
        assertEquals(BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC, preference.codecType)
        // The AAC preference carries a priority other than the default.
        assertFalse(preference.codecPriority == BluetoothCodecConfig.CODEC_PRIORITY_DEFAULT)
    }
}
