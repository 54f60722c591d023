/*
 * Checks that when an A2DP profile proxy arrives after BluetoothLink was opened and closed, the
 * link does not keep it. It also checks that no A2DP connection-state receiver stays registered.
 */
package jp.melvalia.lib.baristacore.service

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BluetoothLinkTest {
    @Test
    fun aProfileThatArrivesAfterTheLinkClosedIsNotKept() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // The adapter's A2DP proxy is set to null, so the test delivers the profile itself
        // afterwards.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, null)
        val link = BluetoothLink.instantiate(app)
        link.open()
        link.close()

        // Reaches the private A2DPProvider so the test can call its onServiceConnected directly,
        // as a late answer would.
        val a2dp = ReflectionHelpers.getField<A2DPProvider>(link, "a2dp")
        a2dp.onServiceConnected(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp::class.java))
        assertNull(link.a2dpProfile)
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED) })
    }
}
