/*
 * Drives the Wi-Fi hotspot through TetheringManager and WifiManager and pushes its state to
 * listeners set through HotspotController. SSID, passphrase and band changes rewrite the soft-AP
 * configuration; if the hotspot is on, they first stop tethering and set restartPending.
 * TetherReceiver then restarts tethering when it sees the AP reach the disabled state. Readiness
 * (SIM present and tethering supported) goes to stateListener on telephony changes, and AP on/off
 * goes to apStateListener. The restart only happens after startMonitoring has registered the
 * receiver.
 */
package app.system

import ui.display.HotspotController
import app.device.CallbackUtil
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.TetheringManager
import android.net.TetheringManager.TETHERING_WIFI
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.WIFI_AP_STATE_DISABLED
import android.net.wifi.WifiManager.WIFI_AP_STATE_ENABLED
import android.net.wifi.WifiManager.WIFI_AP_STATE_ENABLING
import android.telephony.ServiceState
import android.telephony.TelephonyCallback
import android.telephony.TelephonyCallback.ServiceStateListener
import android.telephony.TelephonyManager
import android.util.Log

@SuppressLint("MissingPermission")
class HotspotManager(private val context: Context) : HotspotController {
    companion object {
        const val DEFAULT_SSID = "CarCarAP"
    }
    /**
     * When false, applyBandConfig picks 5 GHz if the radio supports it, else 2.4 GHz.
     */
    private var use24GhzBand = false
    private var stateListener: ((Boolean) -> Unit)? = null
    private var apStateListener: ((Boolean) -> Unit)? = null
    /**
     * Set by stopTetheringThen when it stopped a running hotspot. On the next disabled state the
     * receiver clears it and restarts tethering instead of reporting the hotspot as off.
     */
    private var restartPending = false

    private val tetheringCallback = TetheringCallback()
    private val serviceStateCallback = ServiceStateCallback()
    private val tetherReceiver = TetherReceiver(context) // dynamic with start and stop
    private val wifiManager = context.getSystemService(WifiManager::class.java)
    private val telephonyManager = context.getSystemService(TelephonyManager::class.java)
    private val tetheringManager = context.getSystemService(TetheringManager::class.java)

    override fun startMonitoring() {
        tetherReceiver.register()
    }

    override fun stopMonitoring() {
        tetherReceiver.unregister()
    }

    /**
     * Runs action right after requesting the stop, without waiting for it to finish, and leaves
     * the restart to TetherReceiver. Example: with the AP on, setSsid("x") stops tethering, writes
     * the SSID, and the later disabled broadcast starts tethering with the new SSID.
     */
    private fun stopTetheringThen(action: () -> Unit) {
        restartPending = isApEnabled()
        if (restartPending) tetheringManager.stopTethering(TETHERING_WIFI)
        action()
    }

    override fun isApEnabled(): Boolean {
        val state = wifiManager.wifiApState
        // Enabling counts as on, so a hotspot still coming up is treated as running.
        return state == WIFI_AP_STATE_ENABLED || state == WIFI_AP_STATE_ENABLING
    }

    private fun isSimReady(): Boolean {
        return telephonyManager.simCardState != TelephonyManager.SIM_STATE_ABSENT
    }

    private fun is5GHzSupported(): Boolean {
        return wifiManager.is5GHzBandSupported
    }

    private fun isTetheringAvailable(): Boolean {
        return tetheringManager.isTetheringSupported
    }

    override fun isReady() : Boolean {
        return isSimReady() && isTetheringAvailable()
    }

    /**
     * Rebuilds the current config with a fixed channel. It uses channel 1 on 2.4 GHz when
     * use24GhzBand is set or 5 GHz is unsupported, and channel 36 on 5 GHz otherwise.
     */
    private fun applyBandConfig() {
        val builder = SoftApConfiguration.Builder(wifiManager.softApConfiguration)
        if (use24GhzBand) {
            builder.setChannel(1, SoftApConfiguration.BAND_2GHZ)
        } else {
            if (is5GHzSupported()) {
                builder.setChannel(36, SoftApConfiguration.BAND_5GHZ)
            } else {
                builder.setChannel(1, SoftApConfiguration.BAND_2GHZ)
            }
        }
        wifiManager.softApConfiguration = builder.build()
    }


    // HotspotController implementation
    override fun startHotspot() {
        // Returns without action when there is no SIM or tethering is unsupported. A running AP is
        // stopped here without setting restartPending, so the receiver may report off for that
        // stop while startTethering below brings it back.
        if (isReady().not()) return
        if (isApEnabled()) tetheringManager.stopTethering(TETHERING_WIFI)
        applyBandConfig()
        val builder = SoftApConfiguration.Builder(wifiManager.softApConfiguration)
        // Auto shutdown is disabled so the platform does not stop an idle hotspot on its own.
        builder.setAutoShutdownEnabled(false)
        wifiManager.softApConfiguration = builder.build()
        tetheringManager.startTethering(TETHERING_WIFI, context.mainExecutor, tetheringCallback)
    }

    override fun stopHotspot() {
        if (isApEnabled()) tetheringManager.stopTethering(TETHERING_WIFI)
    }

    override fun getSsid(): String {
        return wifiManager.softApConfiguration.ssid ?: DEFAULT_SSID
    }

    override fun setSsid(value: String) {
        val config = wifiManager.softApConfiguration
        // An equal SSID returns before the hotspot is stopped, so repeated calls do not cycle it.
        if (config.ssid == value) return
        stopTetheringThen {
            val builder = SoftApConfiguration.Builder(config)
            builder.setSsid(value)
            wifiManager.softApConfiguration = builder.build()
        }
    }

    override fun getPassword(): String {
        return wifiManager.softApConfiguration.passphrase ?: ""
    }

    override fun setPassword(value: String) {
        val config = wifiManager.softApConfiguration
        if ((config.passphrase ?: "") == value) return
        // A passphrase that the builder rejects throws here, before the hotspot is stopped.
        if (value.isNotBlank()) SoftApConfiguration.Builder(config).setPassphrase(value, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
        stopTetheringThen {
            val builder = SoftApConfiguration.Builder(config)
            // Blank input, including whitespace only, makes the network open with no passphrase;
            // anything else becomes WPA2-PSK.
            if (value.isBlank()) {
                builder.setPassphrase(null, SoftApConfiguration.SECURITY_TYPE_OPEN)
            } else {
                builder.setPassphrase(value, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            }
            wifiManager.softApConfiguration = builder.build()
        }
    }

    override fun setUse24GhzBand(value: Boolean) {
        if (use24GhzBand == value) return
        use24GhzBand = value
        stopTetheringThen {
            applyBandConfig()
        }
    }

    /**
     * A non-null callback registers for telephony changes on the main executor and is called
     * immediately with the current readiness; null unregisters.
     */
    override fun setServiceStateCallback(callback: ((Boolean) -> Unit)?) {
        stateListener = callback
        if (callback != null) {
            telephonyManager.registerTelephonyCallback(
                context.mainExecutor,
                CallbackUtil.wrap(serviceStateCallback)
            )
            callback(isReady())
        } else {
            telephonyManager.unregisterTelephonyCallback(CallbackUtil.wrap(serviceStateCallback))
        }
    }

    override fun setWifiApStateCallback(callback: ((Boolean) -> Unit)?) {
        // Only the current AP state is delivered here; later updates come from TetherReceiver and
        // TetheringCallback, which read this field.
        apStateListener = callback
        if (callback != null) {
            callback(isApEnabled())
        }
    }


    // inner classes
    inner class ServiceStateCallback : TelephonyCallback(), ServiceStateListener {
        override fun onServiceStateChanged(serviceState: ServiceState) {
            stateListener?.invoke(isReady())
        }
    }

    inner class TetherReceiver(private val context: Context) : BroadcastReceiver() {
        private var started = false
        /**
         * Both actions follow the same logic. A disabled state either completes a pending restart
         * or reports off, and any other state reports whether the AP is enabled or enabling. The
         * tether broadcast carries no AP state, so that branch reads it from WifiManager.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == WifiManager.WIFI_AP_STATE_CHANGED_ACTION) {
                val wifiApState = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, 0)
                if (wifiApState == WIFI_AP_STATE_DISABLED) {
                    if (restartPending) {
                        restartPending = false
                        // The flag is cleared first so the next disabled broadcast reports off
                        // rather than restarting again.
                        tetheringManager.startTethering(TETHERING_WIFI, context.mainExecutor, tetheringCallback)
                    } else {
                        apStateListener?.invoke(false)
                    }
                } else {
                    val value = (wifiApState == WIFI_AP_STATE_ENABLED) || (wifiApState == WIFI_AP_STATE_ENABLING)
                    apStateListener?.invoke(value)
                }
            } else if (action == ConnectivityManager.ACTION_TETHER_STATE_CHANGED) {
                val wifiApState = wifiManager.wifiApState
                if (wifiApState == WIFI_AP_STATE_DISABLED) {
                    if (restartPending) {
                        restartPending = false
                        tetheringManager.startTethering(TETHERING_WIFI, context.mainExecutor, tetheringCallback)
                    } else {
                        apStateListener?.invoke(false)
                    }
                } else {
                    val value = (wifiApState == WIFI_AP_STATE_ENABLED) || (wifiApState == WIFI_AP_STATE_ENABLING)
                    apStateListener?.invoke(value)
                }
            }
        }

        /**
         * The started flag means repeated startMonitoring or stopMonitoring calls neither register
         * the receiver twice nor unregister one that is not registered.
         */
        fun register() {
            if (started.not()) {
                val filter = IntentFilter(ConnectivityManager.ACTION_TETHER_STATE_CHANGED)
                filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                context.registerReceiver(this, filter)
                started = true
            }
        }

        fun unregister() {
            if (started) {
                context.unregisterReceiver(this)
                started = false
            }
        }
    }

    inner class TetheringCallback : TetheringManager.StartTetheringCallback {
        /**
         * A failed start reports the AP as off; the error code is only logged.
         */
        override fun onTetheringFailed(error: Int) {
            super.onTetheringFailed(error)
            Log.e("HotspotManager", "Tethering failed: $error")
            apStateListener?.invoke(false)
        }

        override fun onTetheringStarted() {
            super.onTetheringStarted()
            apStateListener?.invoke(true)
        }
    }
}
