/*
 * Runs the shared hotspot checks hotspotJob and hotspotRules against app.appview's HotspotManager,
 * with ShadowTetheringManager in place. It also inspects the soft AP configuration the manager
 * writes.
 */
package app.appview

import android.net.wifi.WifiConfiguration.*
import android.os.Build
import app.system.*
import com.example.car_launcher.createMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Android 15 has no WifiManager.isDualBandSupported: only 2.4 GHz is asked for here. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTetheringManager::class])
class HotspotManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun worksFromTheStart() = createMainActivity(Build.VERSION_CODES.Q).let { hotspotJob(it, Host(it.get())) }

    @Test
    fun restartsOnChangeOnlyAndReportsFailure() = hotspotRules(HotspotManager(context), Host(context))

    @Suppress("DEPRECATION")
    @Test
    fun asksFor24GhzAndOpensTheNetwork() {
        val wifi = Host(context).wifi
        // A blank password set after a real one leaves the network open.
        HotspotManager(context).apply { setUse24GhzBand(true); setPassword("secret12"); setPassword(" ") }
        val config = wifi.wifiApConfiguration
        // The stored configuration ends with channel 1, band AP_BAND_2GHZ and only KeyMgmt.NONE.
        assertEquals(listOf(1, AP_BAND_2GHZ, listOf(KeyMgmt.NONE)), listOf(config.apChannel, config.apBand, config.allowedKeyManagement.stream().boxed().toList()))
    }
}
