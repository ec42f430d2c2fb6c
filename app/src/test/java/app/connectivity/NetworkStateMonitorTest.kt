/*
 * The network-monitor rules live in an abstract JUnit base that takes a factory, so each
 * NetworkMonitor implementation reuses the same tests. NetworkStateMonitorTest binds them to
 * NetworkStateMonitor. Each rule sets the active network's capabilities, the Wi-Fi connection info
 * or the telephony state in Robolectric. It then reads the type, level and subtype from
 * getNetworkInfo's map.
 */
package app.connectivity

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.wifi.WifiManager
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import ui.display.NetworkMonitor

/** The rules both releases' monitors follow, on Robolectric's connectivity, Wi-Fi and telephony. */
abstract class NetworkMonitorRules(private val create: (Context) -> NetworkMonitor) {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    /**
     * The monitor is built from the factory for each test instance, after app and cm exist.
     */
    private val monitor = create(app)

    /**
     * Replaces the active network's capabilities with a fresh set holding only the given
     * transports, so an empty call leaves no transport.
     */
    private fun transports(vararg types: Int) = shadowOf(cm).setNetworkCapabilities(
        cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { caps -> types.forEach { shadowOf(caps).addTransportType(it) } })

    private fun info(key: String) = monitor.getNetworkInfo()[key]

    @Test
    fun transportGivesTypeAndItsSignalLevel() {
        // An LTE signal at -80 dBm RSRP is level 4; Robolectric's Wi-Fi level is the top of the scale asked for.
        val lte = CellSignalStrengthLte(-60, -80, -10, 100, 15, 1)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSignalStrength(SignalStrength(
            CellSignalStrengthCdma(), CellSignalStrengthGsm(), CellSignalStrengthWcdma(), CellSignalStrengthTdscdma(), lte, CellSignalStrengthNr()))
        // Wi-Fi is type 1 and cellular type 2. When both transports are present, cellular and its
        // level win. No transport gives type 0 and level 0.
        val cases = listOf(intArrayOf(TRANSPORT_WIFI) to (1 to 3), intArrayOf(TRANSPORT_CELLULAR) to (2 to 4),
            intArrayOf(TRANSPORT_WIFI, TRANSPORT_CELLULAR) to (2 to 4), intArrayOf() to (0 to 0))
        for ((types, expected) in cases) {
            transports(*types)
            assertEquals(types.toList().toString(), expected, info("type") to info("level"))
        }
        // With no active network info, every field of the map is 0.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(hashMapOf("type" to 0, "level" to 0, "subtype" to 0), monitor.getNetworkInfo())
    }

    @Test
    fun wifiFrequencyGivesBand() {
        transports(TRANSPORT_WIFI)
        // Only 2401–2499 MHz gives 5 and 4901–5899 MHz gives 6. For example, 2400, 5900 and 5955
        // all give 0.
        val bands = mapOf(2400 to 0, 2401 to 5, 2412 to 5, 2499 to 5, 2500 to 0, 4900 to 0, 4901 to 6, 5180 to 6, 5899 to 6, 5900 to 0, 5955 to 0)
        for ((frequency, band) in bands) {
            val wifiInfo = ShadowWifiInfo.newInstance().also { shadowOf(it).setFrequency(frequency) }
            shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
            assertEquals("$frequency MHz", band, info("subtype"))
        }
    }

    @Test
    fun dataNetworkTypeGivesGenerationOnlyWithThePhoneStatePermission() {
        transports(TRANSPORT_CELLULAR)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Index is the network type: 0 unknown, 1 GPRS ... 20 NR.
        val generations = listOf(0, 1, 1, 2, 1, 2, 2, 1, 2, 2, 2, 1, 2, 3, 2, 2, 1, 2, 3, 3, 4)
        // For example, network type 13 maps to generation 3 and type 20 to generation 4.
        generations.forEachIndexed { type, generation ->
            telephony.setDataNetworkType(type)
            assertEquals("network type $type", generation, info("subtype"))
        }
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        // Once READ_PHONE_STATE is denied, the subtype falls back to 0.
        assertEquals(0, info("subtype"))
    }
}

@RunWith(RobolectricTestRunner::class)
class NetworkStateMonitorTest : NetworkMonitorRules(::NetworkStateMonitor)
