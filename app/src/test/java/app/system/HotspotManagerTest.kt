/*
 * Drives the hotspot code three ways under Robolectric: through the activity's Methods and hotspot
 * event channels, and directly on a HotspotManager. A shadow TetheringManager logs every start and
 * stop, and it answers success or failure on the caller's executor. Host answers the Wi-Fi
 * binder's AP-state query from a field, so a test can change the state silently or announce it
 * with a broadcast. Each scenario then compares the events or callbacks it heard, and the shadow's
 * call log, with the expected order.
 */
package app.system

import android.content.Context
import android.content.Intent
import android.net.TetheringManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.SoftApConfiguration.*
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.*
import android.os.Build
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import com.example.car_launcher.*
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import ui.display.HotspotController

/** Robolectric has no host for tethering: this one starts (or fails) and records. */
@Implements(TetheringManager::class)
class ShadowTetheringManager {
    /**
     * When set, the next start reports failure instead of success.
     */
    var fails = false
    /**
     * Holds "start" and "stop" in call order; tests compare the whole list.
     */
    val calls = ArrayList<String>()

    @Implementation fun isTetheringSupported() = true

    @Implementation
    fun startTethering(request: TetheringManager.TetheringRequest, executor: Executor, callback: TetheringManager.StartTetheringCallback) {
        calls += "start"
        // The result goes through the caller's executor, so it arrives wherever and whenever that
        // executor runs it.
        executor.execute { if (fails) callback.onTetheringFailed(5) else callback.onTetheringStarted() }
    }

    @Implementation fun stopTethering(type: Int) { calls += "stop" }
}

/** Answers [method] of a manager's binder (mService); Robolectric's answers the rest. */
fun answer(manager: Any, method: String, answer: (Array<Any?>?) -> Any?) {
    // Reads the manager's binder field, which the proxy below replaces.
    val service = ReflectionHelpers.getField<Any>(manager, "mService")
    // Treats the binder's first interface as the one to imitate.
    val type = service.javaClass.interfaces[0]
    // Only the named method, in any of its overloads, goes to answer. Every other call goes to the
    // wrapped binder, with an empty array when the call had no arguments.
    ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
        if (m.name == method) answer(a) else m.invoke(service, *(a ?: arrayOf()))
    })
}

/** Wi-Fi and tethering as a context sees them. */
class Host(private val context: Context) {
    val wifi: WifiManager = context.getSystemService(WifiManager::class.java)
    /**
     * Works only where the test config registers ShadowTetheringManager, as HotspotManagerTest
     * does.
     */
    val tethering: ShadowTetheringManager = Shadow.extract(context.getSystemService(TetheringManager::class.java))
    var apState = WIFI_AP_STATE_DISABLED

    init {
        // The field is read at each call, so setting apState alone changes what the code sees,
        // with no broadcast.
        answer(wifi, "getWifiApEnabledState") { apState }
        wifi.softApConfiguration = SoftApConfiguration.Builder().build()
        @Suppress("DEPRECATION") wifi.setWifiApConfiguration(WifiConfiguration())
    }

    /** The AP goes to [state], and a broadcast tells it. */
    fun ap(state: Int, action: String = WIFI_AP_STATE_CHANGED_ACTION) {
        // The state is stored before the broadcast, so a receiver that asks gets the new value;
        // idleMain then delivers the broadcast.
        apState = state
        context.sendBroadcast(Intent(action).putExtra(EXTRA_WIFI_AP_STATE, state))
        idleMain()
    }
}

/**
 * Tethering's broadcast action, which lets ap send the AP state by a second route.
 */
const val TETHER_STATE_CHANGED = "android.net.conn.TETHER_STATE_CHANGED"
const val HOTSPOT = "com.example.car_launcher/Hotspot"

/** A Methods call from the Dart side. */
fun ActivityController<MainActivity>.call(method: String, value: Any? = null) = dart.invokeMethod(METHODS, method, mapOf("value" to value)).value

/** The Dart side's hotspot screen, on whichever controller the activity holds. */
fun hotspotJob(activity: ActivityController<MainActivity>, host: Host) = with(activity) {
    // This is the same list the messenger fills; the cast lets heard empty it.
    val events = dart.listen(HOTSPOT) as MutableList<Any?>
    // Compares every event since the last check, each as a one-entry map, then clears them so the
    // next check sees only new ones.
    fun heard(vararg expected: Pair<String, Boolean>) = assertEquals(expected.map { mapOf(it) }, events.toList()).also { events.clear() }
    heard("ready" to true, "apEnabled" to false)
    val phone = shadowOf(get().getSystemService(TelephonyManager::class.java))
    phone.setSimState(TelephonyManager.SIM_STATE_ABSENT)
    phone.setServiceState(ServiceState())
    // With no SIM and a blank service state, the screen is expected to report not ready.
    heard("ready" to false)
    phone.setSimState(TelephonyManager.SIM_STATE_READY)
    call("setUse24GhzBand", true)
    call("startHotspot")
    idleMain()
    // Starting reports on once the looper runs, before any AP broadcast.
    heard("apEnabled" to true)
    host.ap(WIFI_AP_STATE_ENABLED)
    heard("apEnabled" to true)
    call("setSsid", "Car")
    call("setPassword", " ")
    // A blank password reads back empty.
    assertEquals(listOf("Car", ""), listOf(call("getSsid"), call("getPassword")))
    host.ap(WIFI_AP_STATE_DISABLED)
    host.ap(WIFI_AP_STATE_ENABLED, TETHER_STATE_CHANGED)
    assertEquals(true, call("isApEnabled"))
    call("stopHotspot")
    host.ap(WIFI_AP_STATE_DISABLED, TETHER_STATE_CHANGED)
    heard("apEnabled" to true, "apEnabled" to true, "apEnabled" to false)
    // Cancel stops recording and sends the stream's cancel to the handler.
    dart.cancel(HOTSPOT)
    assertEquals(listOf("start", "stop", "stop", "start", "stop"), host.tethering.calls)
}

/** The AP restarts once, only after a stop that a change caused; a failed start reports off. */
fun hotspotRules(hotspot: HotspotController, host: Host) {
    val heard = ArrayList<Boolean>()
    hotspot.startMonitoring()
    hotspot.setWifiApStateCallback { heard += it }
    hotspot.setUse24GhzBand(true)
    hotspot.setSsid("Off")
    host.ap(WIFI_AP_STATE_DISABLED)
    // The AP runs again but unannounced, so the callback hears nothing.
    host.apState = WIFI_AP_STATE_ENABLED
    // Repeats the SSID that is already set, so nothing changes and no stop is expected from this
    // call.
    hotspot.setSsid("Off")
    hotspot.stopHotspot()
    host.ap(WIFI_AP_STATE_DISABLED)
    host.apState = WIFI_AP_STATE_ENABLED
    hotspot.setPassword("secret12")
    host.ap(WIFI_AP_STATE_DISABLED)
    // A second off after the restart brings no further restart.
    host.ap(WIFI_AP_STATE_DISABLED)
    host.tethering.fails = true
    hotspot.startHotspot()
    idleMain()
    // The first three offs come from the disabled broadcasts, on comes from the single restart,
    // the next off from the broadcast after it, and the last off from the failed start.
    assertEquals(listOf(false, false, false, true, false, false), heard)
    // Two stops come from stopHotspot and the password change, then the restart, then the failing
    // start.
    assertEquals(listOf("stop", "stop", "start", "start"), host.tethering.calls)
}

/** 2.4 GHz when asked for or 5 GHz is unsupported, else 5 GHz; a blank passphrase opens the network. */
@Suppress("DEPRECATION")
fun softApRules(hotspot: HotspotController, host: Host) {
    // Returns the channel and band of the current soft-AP configuration.
    fun channel() = host.wifi.softApConfiguration.let { it.channel to it.band }
    shadowOf(host.wifi).setIs5GHzBandSupported(true)
    hotspot.startHotspot()
    // 5 GHz is supported and 2.4 GHz was not asked for, so the AP uses channel 36.
    assertEquals(36 to BAND_5GHZ, channel())
    hotspot.setUse24GhzBand(true)
    assertEquals(1 to BAND_2GHZ, channel())
    hotspot.setUse24GhzBand(false)
    assertEquals(36 to BAND_5GHZ, channel())
    shadowOf(host.wifi).setIs5GHzBandSupported(false)
    hotspot.startHotspot()
    assertEquals(1 to BAND_2GHZ, channel())
    hotspot.setPassword("secret12")
    // Whitespace alone counts as blank and replaces the earlier passphrase.
    hotspot.setPassword("\t")
    assertEquals(SECURITY_TYPE_OPEN, host.wifi.softApConfiguration.securityType)
    // Before Android 13 the builder refuses a passphrase too short for WPA2: a running hotspot keeps running.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S)
    host.apState = WIFI_AP_STATE_ENABLED
    assertThrows(IllegalArgumentException::class.java) { hotspot.setPassword("short") }
    assertEquals(false, "stop" in host.tethering.calls)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTetheringManager::class])
class HotspotManagerTest {
    /**
     * The last two tests build HotspotManager on the application context, with no activity.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun worksFromTheStart() = createMainActivity().let { hotspotJob(it, Host(it.get())) }

    @Test
    fun restartsOnChangeOnlyAndReportsFailure() = hotspotRules(HotspotManager(context), Host(context))

    @Test
    fun choosesTheBandAndOpensTheNetwork() = softApRules(HotspotManager(context), Host(context))
}
