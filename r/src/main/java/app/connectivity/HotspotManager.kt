/*
 * Offers the same hotspot contract on SoftApConfiguration and TetheringManager with
 * TETHERING_WIFI. SoftApConfiguration is immutable, so every change copies the current one into a
 * Builder and writes the whole result back. Setters route through stopTetheringThen: it records in
 * wasTetheringActive whether the AP was up, asks for it to stop and writes the new config at once.
 * TetherStateReceiver then restarts tethering on the first DISABLED report while the flag is set.
 * Availability reaches availabilityCallback through PhoneServiceStateListener; AP state reaches
 * apStateCallback through the receiver and TetheringCallback.
 */
package app.connectivity

import ui.display.HotspotController
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TetheringManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.util.Log

class HotspotManager(private val context: Context) : HotspotController {
    private val wifiManager = context.getSystemService(WifiManager::class.java)
    private val telephonyManager = context.getSystemService(TelephonyManager::class.java)
    private val tetheringManager = context.getSystemService(TetheringManager::class.java)

    /**
     * False means 5 GHz is used whenever is5GHzSupported() is true; only setUse24GhzBand changes
     * it.
     */
    private var preferLowBand: Boolean = false
    private val tetherStateReceiver = TetherStateReceiver(context)

    private var apStateCallback: ((Boolean) -> Unit)? = null
    /**
     * Set by stopTetheringThen and consumed by the receiver's first DISABLED report, which turns
     * it into one restart.
     */
    private var wasTetheringActive: Boolean = false
    private var availabilityCallback: ((Boolean) -> Unit)? = null

    private fun isTetheringSupported(): Boolean {
        return tetheringManager.isTetheringSupported
    }

    /**
     * Any state other than SIM_STATE_ABSENT counts, including a locked SIM.
     */
    private fun isSimReady(): Boolean {

        return telephonyManager.simCardState != TelephonyManager.SIM_STATE_ABSENT
    }

    private fun is5GHzSupported(): Boolean {
        return wifiManager.is5GHzBandSupported
    }

    /**
     * The registered flag makes register and unregister safe to call more than once.
     */
    inner class TetherStateReceiver(private val context: Context) : BroadcastReceiver() {
        private var registered = false

        fun register() {
            if (!registered) {
                val filter = IntentFilter(TetheringManager.ACTION_TETHER_STATE_CHANGED)
                filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                context.registerReceiver(this, filter)
                registered = true
            }
        }

        fun unregister() {
            if (registered) {
                context.unregisterReceiver(this)
                registered = false
            }
        }

        override fun onReceive(context: Context, intent: Intent) {

            if (intent.action == WifiManager.WIFI_AP_STATE_CHANGED_ACTION) {
                // A missing extra reads as 0, which is none of the checked states and so reports
                // false.
                val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, 0)
                when (state) {
                    WifiManager.WIFI_AP_STATE_DISABLED -> {
                        // a configuration change stopped the hotspot; start it again
                        if (wasTetheringActive) {
                            // Cleared before starting so that the other broadcast for the same
                            // stop reports false rather than starting a second time.
                            wasTetheringActive = false
                            tetheringManager.startTethering(
                                TetheringManager.TETHERING_WIFI,
                                context.mainExecutor,
                                tetheringCallback
                            )
                        } else {
                            apStateCallback?.invoke(false)
                        }
                    }

                    else -> {
                        val isEnabled = state == WifiManager.WIFI_AP_STATE_ENABLED ||
                            state == WifiManager.WIFI_AP_STATE_ENABLING
                        apStateCallback?.invoke(isEnabled)
                    }
                }
            } else if (intent.action == TetheringManager.ACTION_TETHER_STATE_CHANGED) {
                // The current AP state is read from WifiManager, since the extra is not used here.
                val state = wifiManager.wifiApState
                when (state) {
                    WifiManager.WIFI_AP_STATE_DISABLED -> {
                        // a configuration change stopped the hotspot; start it again
                        if (wasTetheringActive) {
                            wasTetheringActive = false
                            tetheringManager.startTethering(
                                TetheringManager.TETHERING_WIFI,
                                context.mainExecutor,
                                tetheringCallback
                            )
                        } else {
                            apStateCallback?.invoke(false)
                        }
                    }

                    else -> {
                        val isEnabled = state == WifiManager.WIFI_AP_STATE_ENABLED ||
                            state == WifiManager.WIFI_AP_STATE_ENABLING
                        apStateCallback?.invoke(isEnabled)
                    }
                }
            }
        }
    }

    /**
     * Turns the start result into apStateCallback true or false; results arrive on the main
     * executor given to startTethering.
     */
    inner class TetheringCallback : TetheringManager.StartTetheringCallback {
        override fun onTetheringStarted() {
            super.onTetheringStarted()
            apStateCallback?.invoke(true)
        }

        /**
         * The platform error code is logged but not passed on; the callback only gets false.
         */
        override fun onTetheringFailed(error: Int) {
            super.onTetheringFailed(error)
            Log.e("HotspotManager", "Tethering failed: $error")
            apStateCallback?.invoke(false)
        }
    }

    override fun stopMonitoring() {
        tetherStateReceiver.unregister()
    }

    /**
     * Declared after the receiver, but it is only read when a broadcast arrives or startHotspot
     * runs, both after construction has finished.
     */
    private val tetheringCallback = TetheringCallback()

    /**
     * The config read before the stop is the base for the change; no default is substituted for a
     * blank SSID, which goes to Builder.setSsid as given.
     */
    override fun setSsid(value: String) {
        val currentConfig = wifiManager.getSoftApConfiguration()
        if (currentConfig.ssid == value) return

        stopTetheringThen {
            setSsidConfig(currentConfig, value)
        }
    }

    override fun stopHotspot() {
        if (isApEnabled()) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
    }

    /**
     * An open network has a null passphrase, which reads as "".
     */
    override fun getPassword(): String {
        return wifiManager.getSoftApConfiguration().passphrase ?: ""
    }

    /**
     * "CarCarAP" is returned only when the stored SSID is null.
     */
    override fun getSsid(): String {
        val ssid = wifiManager.getSoftApConfiguration().ssid
        return ssid ?: "CarCarAP"
    }

    override fun setPassword(value: String) {
        val currentConfig = wifiManager.getSoftApConfiguration()
        val currentValue = currentConfig.passphrase ?: ""
        if (currentValue == value) return
        // A passphrase that the builder rejects throws here, before the hotspot is stopped.
        if (value.isNotBlank()) SoftApConfiguration.Builder(currentConfig).setPassphrase(value, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)

        // Reached only after the trial builder call accepted the passphrase, so a bad one never
        // stops a running hotspot.
        stopTetheringThen {
            setPassphraseConfig(currentConfig, value)
        }
    }

    /**
     * ENABLING counts as enabled, so a hotspot still coming up is stopped or restarted like a
     * running one.
     */
    override fun isApEnabled(): Boolean {
        val state = wifiManager.getWifiApState()
        return state == WifiManager.WIFI_AP_STATE_ENABLED || state == WifiManager.WIFI_AP_STATE_ENABLING
    }

    override fun startMonitoring() {
        tetherStateReceiver.register()
    }

    /**
     * A non-null callback starts LISTEN_SERVICE_STATE and at once gets isReady(); null switches
     * the listener to LISTEN_NONE.
     */
    override fun setServiceStateCallback(callback: ((Boolean) -> Unit)?) {

        availabilityCallback = callback

        if (callback != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE)
            callback.invoke(isReady())
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
    }

    override fun isReady(): Boolean {
        return isSimReady() && isTetheringSupported()
    }

    inner class PhoneServiceStateListener : PhoneStateListener() {
        override fun onServiceStateChanged(serviceState: ServiceState?) {
            super.onServiceStateChanged(serviceState)
            availabilityCallback?.invoke(isReady())
        }
    }

    /**
     * Like tetheringCallback, it is used only after construction, from setServiceStateCallback.
     */
    private val phoneStateListener = PhoneServiceStateListener()

    /**
     * An unchanged value returns early; a change restarts a running AP with the channel config
     * rebuilt from it.
     */
    override fun setUse24GhzBand(lowBand: Boolean) {
        if (preferLowBand == lowBand) return

        preferLowBand = lowBand

        stopTetheringThen {
            applyChannelConfig()
        }
    }

    /**
     * Unlike the setters, it does not set wasTetheringActive: it requests a stop if the AP is up,
     * writes the config and calls startTethering itself.
     */
    override fun startHotspot() {

        if (!isReady()) return

        if (isApEnabled()) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }

        applyChannelConfig()

        // The config is read again after applyChannelConfig wrote it, so disabling auto shutdown
        // keeps the new channel and band.
        val builder = SoftApConfiguration.Builder(wifiManager.getSoftApConfiguration())
        builder.setAutoShutdownEnabled(false)
        wifiManager.setSoftApConfiguration(builder.build())

        tetheringManager.startTethering(
            TetheringManager.TETHERING_WIFI,
            context.mainExecutor,
            tetheringCallback
        )
    }

    /**
     * Reports the current AP state at once; later changes need startMonitoring.
     */
    override fun setWifiApStateCallback(callback: ((Boolean) -> Unit)?) {
        apStateCallback = callback
        callback?.invoke(isApEnabled())
    }

    /**
     * For example preferLowBand false on a 5 GHz-capable device sets channel 36 on BAND_5GHZ;
     * every other case sets channel 1 on BAND_2GHZ.
     */
    private fun applyChannelConfig() {
        val builder = SoftApConfiguration.Builder(wifiManager.getSoftApConfiguration())
        if (preferLowBand) {
            builder.setChannel(1, SoftApConfiguration.BAND_2GHZ)
        } else {
            if (is5GHzSupported()) {
                builder.setChannel(36, SoftApConfiguration.BAND_5GHZ)
            } else {
                builder.setChannel(1, SoftApConfiguration.BAND_2GHZ)
            }
        }
        wifiManager.setSoftApConfiguration(builder.build())

    }

    // Remembers whether the hotspot was running so the receiver can restart it after it stops
    private fun stopTetheringThen(operation: () -> Unit) {
        wasTetheringActive = isApEnabled()

        if (wasTetheringActive) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
        // The operation runs right after the stop is requested; the restart waits for the
        // receiver's DISABLED report.
        operation()
    }

    /**
     * A blank value such as "  " makes an open network with a null passphrase; anything else
     * becomes a WPA2-PSK passphrase.
     */
    private fun setPassphraseConfig(
        config: SoftApConfiguration,
        passphrase: String
    ) {
        val builder = SoftApConfiguration.Builder(config)

        if (passphrase.isBlank()) {
            builder.setPassphrase(null, SoftApConfiguration.SECURITY_TYPE_OPEN)
        } else {
            builder.setPassphrase(passphrase, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
        }
        wifiManager.setSoftApConfiguration(builder.build())
    }

    /**
     * Applies the SSID on a copy of the config read before the stop, so other fields keep their
     * values from that moment.
     */
    private fun setSsidConfig(
        config: SoftApConfiguration,
        ssid: String
    ) {
        val builder = SoftApConfiguration.Builder(config)
        builder.setSsid(ssid)
        wifiManager.setSoftApConfiguration(builder.build())
    }
}
