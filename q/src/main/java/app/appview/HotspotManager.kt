/*
 * Drives the Wi-Fi hotspot through the older WifiManager and ConnectivityManager calls: it reads
 * the stored WifiConfiguration, rewrites its SSID, key or band, and starts or stops mobile
 * tethering. A setting that needs a restart goes through runAfterStoppingTethering. That method
 * records in wasTethering whether the AP was up, asks for it to stop and writes the new
 * configuration. WifiApStateReceiver later sees the AP disabled and, with wasTethering set, clears
 * the flag and starts tethering again. Callers call startMonitoring before relying on AP-state
 * updates, and they hand in two callbacks: one for whether a SIM and tethering support make the
 * hotspot usable, one for the AP being on or off.
 */
package app.appview

import ui.display.HotspotController

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.util.Log

class HotspotManager(private val context: Context) : HotspotController {


    /**
     * One instance serves both startHotspot and the receiver's restarts, so every start result
     * reaches wifiApStateCallback the same way.
     */
    private val tetheringCallback: TetheringCallback = TetheringCallback()
    private val phoneStateListener: ServiceStateListener = ServiceStateListener()
    /**
     * Invoked with isReady() by ServiceStateListener on each service-state change, and once
     * straight away when set; null stops the telephony listening.
     */
    private var serviceStateCallback: ((Boolean) -> Unit)? = null
    /**
     * Gets true while the AP is enabling or enabled or after tethering started, and false when it
     * is off with no restart pending, or when tethering failed.
     */
    private var wifiApStateCallback: ((Boolean) -> Unit)? = null
    private val wifiApReceiver: WifiApStateReceiver = WifiApStateReceiver(context)
    private val wifiManager: WifiManager = context.getSystemService(WifiManager::class.java)
    private val telephonyManager: TelephonyManager =
        context.getSystemService(TelephonyManager::class.java)
    private val connectivityManager: ConnectivityManager =
        context.getSystemService(ConnectivityManager::class.java)
    /**
     * False means 5 GHz is used when is5GhzSupported() allows it; only setUse24GhzBand changes it.
     */
    private var use24GhzBand: Boolean = false
    /**
     * Set just before a stop that must be followed by a restart; the first DISABLED report the
     * receiver sees consumes it.
     */
    private var wasTethering: Boolean = false


    /**
     * Any state other than SIM_STATE_ABSENT counts, so a SIM that is locked or not yet ready still
     * makes isReady() true.
     */
    private fun isSimReady(): Boolean {
        return telephonyManager.simCardState != TelephonyManager.SIM_STATE_ABSENT
    }

    /**
     * A device without a country code falls back to 2.4 GHz even when it is dual-band.
     */
    private fun is5GhzSupported(): Boolean {
       return wifiManager.isDualBandSupported && wifiManager.countryCode != null
    }

    private fun isTetheringSupported(): Boolean {
        return connectivityManager.isTetheringSupported
    }

    /**
     * Chooses channel and band from use24GhzBand and hardware support, e.g. use24GhzBand false on
     * a dual-band device with a country code gives channel 36 on AP_BAND_5GHZ; any other case
     * gives channel 1 on AP_BAND_2GHZ.
     */
    @Suppress("DEPRECATION")
    private fun applyBandConfig() {
        val config = wifiManager.wifiApConfiguration
        if(use24GhzBand ){
            config.apChannel = 1
            config.apBand = WifiConfiguration.AP_BAND_2GHZ
        }else if (is5GhzSupported()) {
            config.apChannel = 36
            config.apBand = WifiConfiguration.AP_BAND_5GHZ
        } else {
            config.apChannel = 1
            config.apBand = WifiConfiguration.AP_BAND_2GHZ
        }
        // The whole configuration read above is written back, so SSID and key keep their stored
        // values.
        wifiManager.setWifiApConfiguration(config)
    }

    /**
     * Repeated calls are harmless because the receiver tracks whether it is registered.
     */
    override fun startMonitoring() {
        this.wifiApReceiver.register()
    }

    /**
     * ENABLING counts as enabled, so a hotspot that is still coming up is treated as running by
     * startHotspot and the setters.
     */
    override fun isApEnabled(): Boolean {
        val state = wifiManager.wifiApState
        return  state== WifiManager.WIFI_AP_STATE_ENABLED || state == WifiManager.WIFI_AP_STATE_ENABLING
    }

    override fun stopMonitoring() {
        this.wifiApReceiver.unregister()
    }

    /**
     * Does nothing unless isReady(). With the AP down it writes the settings and starts tethering
     * itself. With the AP up it only requests a stop and leaves wasTethering true, so the receiver
     * starts tethering once the AP reports DISABLED, now with the new band config.
     */
    @Suppress("DEPRECATION")
    override fun startHotspot() {
        if (!isReady()) {
            return
        }
        wasTethering = isApEnabled()
        if (wasTethering) {
            connectivityManager.stopTethering(ConnectivityManager.TYPE_MOBILE)
        }
        // Writes 0 to the global setting soft_ap_timeout_enabled before the band config and the
        // start; writing Settings.Global needs the WRITE_SECURE_SETTINGS permission.
        Settings.Global.putInt(context.contentResolver, "soft_ap_timeout_enabled", 0)
        applyBandConfig()
        if(!wasTethering)
            connectivityManager.startTethering(
                ConnectivityManager.TYPE_MOBILE,
                false,
                tetheringCallback,
                Handler(Looper.getMainLooper())
            )
    }

    /**
     * A stored null key compares as "", so setPassword("") on an open network changes nothing and
     * causes no restart.
     */
    override fun setPassword(value: String) {
        val current = wifiManager.wifiApConfiguration.preSharedKey ?: ""
        if (current == value)
            return
        runAfterStoppingTethering {
            applyPreSharedKey(value)
        }
    }

    // Stops a running AP first; the receiver restarts tethering once it reports the AP as disabled.
    private fun runAfterStoppingTethering(action: () -> Unit) {
        // The action runs as soon as the stop is requested, not after the AP is down; only the
        // restart waits for the receiver.
        wasTethering = isApEnabled()
        if (wasTethering) {
            this.connectivityManager.stopTethering(ConnectivityManager.TYPE_MOBILE)
        }
        action()
    }
    /**
     * Clears the key-management bits first so exactly one mode is set: a blank value such as "   "
     * gives an open network with an empty key, anything else gives WPA2_PSK with the value as the
     * key.
     */
    @Suppress("DEPRECATION")
    private fun applyPreSharedKey(value: String) {
        val config = wifiManager.wifiApConfiguration
        config.allowedKeyManagement.clear()
        if (value.isBlank()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            config.preSharedKey = ""
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK)
            config.preSharedKey = value
        }
        wifiManager.setWifiApConfiguration(config)
    }

    /**
     * Leaves wasTethering as it is, so the receiver reports false for this stop unless a restart
     * from a setter is still pending.
     */
    override fun stopHotspot() {
        if (isApEnabled()) {
            connectivityManager.stopTethering(ConnectivityManager.TYPE_MOBILE)

        }
    }

    /**
     * A missing configuration or key reads as "", the same value setPassword compares against.
     */
    override fun getPassword(): String {
        return wifiManager.wifiApConfiguration?.preSharedKey ?: ""
    }

    /**
     * The same value returns early; a new value restarts a running AP with the band config rebuilt
     * from it.
     */
    override fun setUse24GhzBand(value: Boolean) {
        if (use24GhzBand == value) {
            return
        }
        use24GhzBand = value
        runAfterStoppingTethering {
            applyBandConfig()
        }
    }

    /**
     * Both conditions must hold: a SIM present and platform tethering support.
     */
    override fun isReady(): Boolean {
        return isSimReady() && isTetheringSupported()
    }

    /**
     * A non-null callback starts LISTEN_SERVICE_STATE and at once gets the current readiness; null
     * switches the listener to LISTEN_NONE.
     */
    override fun setServiceStateCallback(value: ((Boolean) -> Unit)?) {
        serviceStateCallback = value
        if (value != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE)
            value.invoke(isReady())
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
    }

    /**
     * Reports the current AP state at once; later updates arrive only while the receiver is
     * registered through startMonitoring.
     */
    override fun setWifiApStateCallback(value: ((Boolean) -> Unit)?) {
        wifiApStateCallback = value
        if (value != null) {
            value.invoke(isApEnabled())
        }
    }

    /**
     * Falls back to "CarCarAP" when the configuration or its SSID is null.
     */
    @Suppress("DEPRECATION")
    override fun getSsid(): String {
        return wifiManager.wifiApConfiguration?.SSID ?: "CarCarAP"
    }

    /**
     * A blank value differs from the stored SSID, passes this check and is stored as "CarCarAP" by
     * applySsid, restarting a running AP.
     */
    override fun setSsid(value: String) {
        val current = wifiManager.wifiApConfiguration.SSID
        if(current == value)
            return
        runAfterStoppingTethering {
            applySsid(value)
        }
    }

    /**
     * A blank or whitespace-only value is replaced by "CarCarAP"; any other value is stored
     * unchanged.
     */
    @Suppress("DEPRECATION")
    private fun applySsid(value: String) {
        val config = wifiManager.wifiApConfiguration
        if (value.isBlank()) {
            config.SSID = "CarCarAP"
        } else {
            config.SSID = value
        }
        wifiManager.setWifiApConfiguration(config)
    }

    /**
     * Ignores the ServiceState it is given and re-evaluates isReady() on each change.
     */
    private inner class ServiceStateListener : PhoneStateListener() {
        @Suppress("DEPRECATION")
        override fun onServiceStateChanged(serviceState: ServiceState?) {
            super.onServiceStateChanged(serviceState)
            serviceStateCallback?.invoke(isReady())
        }
    }

    /**
     * Handles both the AP-state and the tether-state broadcasts with the same restart-or-report
     * rule.
     */
    private inner class WifiApStateReceiver(private val context: Context) : BroadcastReceiver() {
        private var registered: Boolean = false
        fun register() {
            if (!this.registered) {
                val filter = IntentFilter(ConnectivityManager.ACTION_TETHER_STATE_CHANGED)
                filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                this.context.registerReceiver(this, filter)
                this.registered = true
            }
        }

        fun unregister() {
            if (this.registered) {
                this.context.unregisterReceiver(this)
                this.registered = false
            }
        }

        @Suppress("DEPRECATION")
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (WifiManager.WIFI_AP_STATE_CHANGED_ACTION == action) {
                // A missing extra reads as 0, which is none of the checked states, so the else
                // branch reports false.
                val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, 0)
                if (state == WifiManager.WIFI_AP_STATE_DISABLED) {
                    // The flag is cleared before starting, so the next DISABLED report, for
                    // example from the tether broadcast for the same stop, reports false instead
                    // of starting tethering a second time.
                    if (wasTethering) {
                        wasTethering = false
                        connectivityManager.startTethering(
                            ConnectivityManager.TYPE_MOBILE,
                            false,
                            tetheringCallback,
                            Handler(Looper.getMainLooper())
                        )
                    }else {
                        wifiApStateCallback?.invoke(false)
                    }
                } else {
                    // DISABLING and FAILED also end up here and report false.
                    wifiApStateCallback?.invoke(state == WifiManager.WIFI_AP_STATE_ENABLED || state == WifiManager.WIFI_AP_STATE_ENABLING)
                }
                return
            }
            if (ConnectivityManager.ACTION_TETHER_STATE_CHANGED == action) {
                // This broadcast is not read for an AP state, so the current state is asked from
                // WifiManager instead.
                val state = wifiManager.wifiApState
                if (state == WifiManager.WIFI_AP_STATE_DISABLED) {
                    if (wasTethering) {
                        wasTethering = false
                        connectivityManager.startTethering(
                            ConnectivityManager.TYPE_MOBILE,
                            false,
                            tetheringCallback,
                            Handler(Looper.getMainLooper())
                        )
                    }else {
                        wifiApStateCallback?.invoke(false)
                    }
                } else {
                    wifiApStateCallback?.invoke(state == WifiManager.WIFI_AP_STATE_ENABLED || state == WifiManager.WIFI_AP_STATE_ENABLING)
                }
            }
        }
    }

    /**
     * Its methods run on the main looper through the Handler passed to startTethering, and they
     * turn the outcome into a true or false for wifiApStateCallback.
     */
    private inner class TetheringCallback : ConnectivityManager.OnStartTetheringCallback() {
        override fun onTetheringFailed() {
            super.onTetheringFailed()
            Log.e("HotspotManager", "Tethering failed")
            wifiApStateCallback?.invoke(false)
        }

        override fun onTetheringStarted() {
            super.onTetheringStarted()
            wifiApStateCallback?.invoke(true)
        }
    }
}
