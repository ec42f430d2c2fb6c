/*
 * Checks the start-up jobs of a Robolectric MainActivity through its Flutter method and event
 * channels. These cover lifecycle and home-button events, the 24-hour setting, Wi-Fi switching and
 * its user restriction, connectivity reports, and the default-home chooser callback.
 * createMainActivity optionally takes the SDK level the activity runs under. idleMain runs pending
 * main-looper work so broadcasts and callbacks reach the listeners before the assertions.
 */
package app.apps

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Process
import android.os.UserManager
import com.example.car_launcher.METHODS
import com.example.car_launcher.createMainActivity
import com.example.car_launcher.dart
import com.example.car_launcher.idleMain
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun lifecycleEventsFollowTheActivity() {
        val activity = createMainActivity()
        val events = activity.dart.listen("com.example.car_launcher/ActivityLifecycle")
        activity.start().resume().pause().stop()
        // Lifecycle events arrive as integers: 1 on start, 3 on resume, 2 on pause and 0 on stop.
        assertEquals(listOf(1, 3, 2, 0), events)
    }

    @Test
    fun onlyAHomeIntentPressesTheHomeButton() {
        val activity = createMainActivity().start().resume()
        val events = activity.dart.listen("com.example.car_launcher/HomeButton")
        activity.newIntent(Intent(Intent.ACTION_MAIN))
        activity.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        activity.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        // Only the third intent, the one with CATEGORY_HOME, sends an event, and its payload is
        // null.
        assertEquals(listOf(null), events)
    }

    @Test
    fun time24SendsTheSettingWhenTheTimeChanges() {
        val dart = createMainActivity().dart
        val events = dart.listen("com.example.car_launcher/Time24")
        for (value in listOf(true, false)) {
            // Each value is set and then read back through is24Hour. It is reported on Time24 only
            // when ACTION_TIME_CHANGED arrives.
            dart.invokeMethod(METHODS, "set24Hour", mapOf("value" to value))
            assertEquals(value, dart.invokeMethod(METHODS, "is24Hour").value)
            app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
            idleMain()
        }
        assertEquals(listOf(true, false), events)
    }

    @Test
    fun wifiSwitchesAndARestrictionCountsFromAndroid13() {
        // The restriction is set before either activity is created, so both see it.
        shadowOf(app.getSystemService(UserManager::class.java))
            .setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_CHANGE_WIFI_STATE, true)
        val dart = createMainActivity().dart
        // Switching Wi-Fi off succeeds and returns true even with the restriction in place.
        assertEquals(true, dart.invokeMethod(METHODS, "setWifiEnabled", mapOf("value" to false)).value)
        assertEquals(false, dart.invokeMethod(METHODS, "isWifiEnabled").value)
        assertEquals(false, dart.invokeMethod(METHODS, "isWifiChangeAllowed").value)
        // The same restriction makes Wi-Fi change disallowed at the default level but allowed at
        // 32, so it is honoured only from Android 13.
        assertEquals(true, createMainActivity(32).dart.invokeMethod(METHODS, "isWifiChangeAllowed").value)
    }

    @Test
    fun connectivityReportsOnListenAndOnEachChange() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Robolectric reports new capabilities of the active network to the default-network callback.
        fun transport(type: Int) = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(type) })
        // Cellular is the active transport while each activity starts; Wi-Fi then replaces it
        // after the listener is attached.
        for (sdk in listOf(29, 33)) {
            transport(NetworkCapabilities.TRANSPORT_CELLULAR)
            val dart = createMainActivity(sdk).dart
            idleMain()
            val events = dart.listen("com.example.car_launcher/Connectivity")
            transport(NetworkCapabilities.TRANSPORT_WIFI)
            app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION))
            app.sendBroadcast(Intent(WifiManager.RSSI_CHANGED_ACTION))
            idleMain()
            val wifi = mapOf("type" to 1, "level" to 3, "subtype" to 0)
            // The first event is the cellular state sent on listen (type 2, level 0). It is
            // followed by one Wi-Fi event (type 1, level 3) each for the capability change and the
            // two broadcasts.
            assertEquals("sdk $sdk", listOf(mapOf("type" to 2, "level" to 0, "subtype" to 0), wifi, wifi, wifi), events)
        }
    }

    @Test
    fun theChoiceOrTheChoosersResultCompletesTheCallback() {
        val activity = createMainActivity()
        val reply = activity.dart.invokeMethod(METHODS, "setCallback")
        val started = shadowOf(activity.get()).nextStartedActivityForResult
        // setCallback starts a chooser for result with request code 17062003, wrapping a
        // CATEGORY_HOME intent, and leaves the reply pending.
        assertEquals(17062003, started.requestCode)
        assertFalse(reply.replied)
        assertEquals(Intent.CATEGORY_HOME, started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.categories.single())
        // Firing the chooser's result IntentSender, as happens when a choice is made, completes
        // the reply.
        started.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender::class.java)!!
            .sendIntent(app, 0, null, null, null)
        idleMain()
        assertTrue(reply.replied)
        val second = activity.dart.invokeMethod(METHODS, "setCallback")
        // A result with another request code is ignored, while a result with 17062003 completes
        // the reply even when cancelled.
        shadowOf(activity.get()).callOnActivityResult(1, Activity.RESULT_OK, null)
        assertFalse(second.replied)
        shadowOf(activity.get()).callOnActivityResult(17062003, Activity.RESULT_CANCELED, null)
        assertTrue(second.replied)
    }

    @Test
    fun theCallbackIsCompletedOnceWhenBothTheChoiceAndTheResultCome() {
        var replies = 0
        val receiver = ChooserReceiver(app)
        receiver.setCallback(object : MethodChannel.Result {
            override fun success(result: Any?) { replies++ }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        // The chooser broadcast arrives first and the activity result second, yet success must be
        // called only once.
        receiver.onReceive(app, Intent())
        receiver.onActivityResult(17062003, Activity.RESULT_CANCELED, null)
        assertEquals(1, replies)
    }
}
