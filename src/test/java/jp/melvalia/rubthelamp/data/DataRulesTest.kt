/*
 * Checks data-layer rules in isolation: how CodecInfo maps codec settings both ways, which
 * addresses count as supported, and how DataStore keys devices. It also covers how
 * PartitionManager splits and restarts a transfer, and that an interrupted firmware download is
 * discarded.
 */
package jp.melvalia.rubthelamp.data

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothCodecConfig
import jp.melvalia.lib.barista.plugin.panoem.GAIAExPanoem
import jp.melvalia.lib.baristacore.gaia.PartitionManager
import jp.melvalia.rubthelamp.RubTheLampApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Test
    fun codecInfoConvertsFromAndToThePlatformsConfig() {
        // codecSpecific1 1001 is read as LDAC_BALANCED; the other fields map one to one.
        val ldac = BluetoothCodecConfig.Builder().setCodecType(BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC)
            .setSampleRate(BluetoothCodecConfig.SAMPLE_RATE_96000).setBitsPerSample(BluetoothCodecConfig.BITS_PER_SAMPLE_24)
            .setChannelMode(BluetoothCodecConfig.CHANNEL_MODE_STEREO).setCodecSpecific1(1001).build()
        val info = CodecInfo(ldac)
        assertEquals(CodecInfo(CodecInfo.CodecType.CODEC_TYPE_LDAC, CodecInfo.SampleRate.SAMPLE_RATE_96000,
            CodecInfo.BitsPerSample.BITS_PER_SAMPLE_24, CodecInfo.ChannelMode.CHANNEL_MODE_STEREO,
            ldacSpecific = CodecInfo.LDACPlaybackQuality.LDAC_BALANCED), info)

        // Converting back keeps the type and sample rate but writes codecSpecific1 as 0, so the
        // LDAC quality is not carried back.
        val back = info.toBluetoothCodecConfig()
        assertEquals(BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC, back.codecType)
        assertEquals(BluetoothCodecConfig.SAMPLE_RATE_96000, back.sampleRate)
        assertEquals(0L, back.codecSpecific1)
        // APTX_LL has no platform codec type here, so it comes back as SOURCE_CODEC_TYPE_INVALID.
        assertEquals(BluetoothCodecConfig.SOURCE_CODEC_TYPE_INVALID,
            CodecInfo(CodecInfo.CodecType.CODEC_TYPE_APTX_LL).toBluetoothCodecConfig().codecType)
    }

    @Test
    fun codecInfoReadsTheEarphonesStreamInfoByIndex() {
        // The stream fields are indexes: codec 2 gives AAC, sampling 8 gives 44100 and channel
        // mode 2 gives dual channel. With no bits-per-sample field set, the result is
        // BITS_PER_SAMPLE_NONE.
        val stream = GAIAExPanoem.A2DPStreamCodecInfo().apply { codec = 2; samplingFreq = 8; channelMode = 2; bitRate = 20 }
        val info = CodecInfo(stream)
        assertEquals(CodecInfo.CodecType.CODEC_TYPE_AAC, info.type)
        assertEquals(CodecInfo.SampleRate.SAMPLE_RATE_44100, info.sampleRate)
        assertEquals(CodecInfo.ChannelMode.CHANNEL_MODE_DUAL_CHANNEL, info.channelMode)
        assertEquals(CodecInfo.BitsPerSample.BITS_PER_SAMPLE_NONE, info.bitsPerSample)
    }

    @Test
    fun supportedAddressesLieInTheTwoRangesWhateverTheirCase() {
        // Letter case does not matter; the last two addresses lie outside the accepted ranges.
        assertTrue(DeviceModel.checkSupportdDevice("84:39:BE:B2:00:0A"))
        assertTrue(DeviceModel.checkSupportdDevice("f8:23:87:28:f4:fa"))
        assertFalse(DeviceModel.checkSupportdDevice("f8:23:87:28:f4:fb"))
        assertFalse(DeviceModel.checkSupportdDevice("84:39:be:c0:00:00"))
    }

    @Test
    fun theDataStoreKnowsADeviceByItsAddress() {
        // Clears the singleton so that init builds a fresh store for this test.
        ReflectionHelpers.setStaticField(DataStore::class.java, "storedInstance", null)
        val store = DataStore.init(RuntimeEnvironment.getApplication() as RubTheLampApplication)
        // Saving again with the same address replaces the entry, and a device without an address
        // is not stored, which leaves only "second".
        store.saveDevice(DeviceIdentity().apply { address = "84:39:BE:B2:00:0A"; nickName = "first" })
        store.saveDevice(DeviceIdentity().apply { address = "84:39:BE:B2:00:0A"; nickName = "second" })
        store.saveDevice(DeviceIdentity().apply { nickName = "no address" })
        assertEquals(listOf("second"), store.retrieveDevices().map { it.nickName })
    }

    @Test
    fun partitionChunksEndWithTheShortRestAndAnEmptyFileIsAnError() {
        val events = ArrayList<String>()
        var next: File? = null
        lateinit var manager: PartitionManager
        // Records every callback. onTransferFinished starts the file in next, if there is one,
        // from inside the callback, to show that a new transfer can begin there.
        manager = PartitionManager(object : PartitionManager.Listener {
            override fun onTransferPrepared() { events.add("prepared") }
            override fun onTransferProgress(data: ByteArray) { events.add("chunk ${data.size} from ${data[0]}") }
            override fun onTransferFinished() {
                events.add("finished")
                next?.let { next = null; manager.prepareTransfer(it) }
            }
            override fun onTransferProcessError(message: String) { events.add("error $message") }
        })
        val file = File.createTempFile("partition", ".bin").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        manager.prepareTransfer(file)
        manager.startTransfer()
        // startTransfer sends the first 48-byte chunk and each continueTransfer sends the next.
        // The third call finds nothing left and reports finished.
        repeat(3) { manager.continueTransfer() }
        assertEquals(listOf("prepared", "chunk 48 from 0", "chunk 48 from 48", "chunk 4 from 96", "finished"), events)

        events.clear()
        manager.prepareTransfer(File.createTempFile("empty", ".bin"))
        manager.startTransfer()
        // An empty file is still prepared, but starting it fails with "data is empty".
        assertEquals(listOf("prepared", "error data is empty"), events)

        // The next file, started when the last one finishes
        events.clear()
        next = file
        manager.prepareTransfer(file)
        manager.startTransfer()
        // The finishing callback prepares the same file again, and the next startTransfer sends
        // its first chunk from 0, so the restart began from the start of the file.
        repeat(3) { manager.continueTransfer() }
        manager.startTransfer()
        assertEquals(listOf("prepared", "chunk 48 from 0", "chunk 48 from 48", "chunk 4 from 96", "finished",
            "prepared", "chunk 48 from 0"), events)
    }

    @Test
    fun anEarphoneWhoseNameIsNotKnownYetGetsAnIdentity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // A remote device with no name gives its address and an empty nickname.
        val identity = DeviceIdentity.initWith(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("84:39:BE:B2:00:0B"))
        assertEquals("84:39:BE:B2:00:0B", identity.address)
        assertEquals("", identity.nickName)
    }

    @Test
    fun aFirmwareDownloadThatBreaksOffLeavesNoFile() {
        // A loopback server on a free port answers the single download request.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.accept().use {
                it.getInputStream().read(ByteArray(2048))
                // The chunked body announces a 1000-byte chunk (3e8 in hex) but sends only 10
                // bytes before the socket closes.
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n".toByteArray() + ByteArray(10))
            }
        }
        val app = RuntimeEnvironment.getApplication()
        val url = "http://127.0.0.1:${server.localPort}/firmware.bin"
        // The broken download returns null, and existsInLocal then finds no file for that URL and
        // version.
        assertNull(FirmwareServerAPI.downloadFirmwareIfNeeded(app, url, FirmwareVersion(14, 6, 5)))
        assertFalse(FirmwareServerAPI.existsInLocal(app, url, FirmwareVersion(14, 6, 5)))
        server.close()
    }
}
