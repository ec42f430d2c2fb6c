/*
 * Tracks the device's current connection and reports it to one NetworkListener as a map holding
 * type, signal level and subtype codes. start stores the listener, registers a display-info phone
 * listener (only with permission), two Wi-Fi broadcast receivers and a default-network callback,
 * and then reports once. Each of these sources posts the same fresh getNetworkInfo snapshot to the
 * main thread. getNetworkInfo picks the transport from the active network, then readSignalLevel
 * and classifyNetwork fill in level and subtype for that transport. stop undoes each registration
 * and clears the listener.
 */
package app.connectivity

import ui.display.NetworkListener
import ui.display.NetworkMonitor
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT
import android.telephony.TelephonyManager.NETWORK_TYPE_CDMA
import android.telephony.TelephonyManager.NETWORK_TYPE_EDGE
import android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B
import android.telephony.TelephonyManager.NETWORK_TYPE_GPRS
import android.telephony.TelephonyManager.NETWORK_TYPE_GSM
import android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP
import android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA
import android.telephony.TelephonyManager.NETWORK_TYPE_IDEN
import android.telephony.TelephonyManager.NETWORK_TYPE_IWLAN
import android.telephony.TelephonyManager.NETWORK_TYPE_LTE
import android.telephony.TelephonyManager.NETWORK_TYPE_LTE_CA
import android.telephony.TelephonyManager.NETWORK_TYPE_NR
import android.telephony.TelephonyManager.NETWORK_TYPE_TD_SCDMA
import android.telephony.TelephonyManager.NETWORK_TYPE_UMTS

/**
 * The context is held for the monitor's lifetime and serves both for system service lookups and as
 * the registration target, so start and stop act on the same context.
 */
class NetworkStateMonitor(val context: Context) : NetworkMonitor {

    /**
     * Used as the type when there is no active network or its capabilities show neither Wi-Fi nor
     * cellular; 0 matches neither type code, so level and subtype then both come out as 0.
     */
    private var lastType: Int = 0
    /**
     * Set by start and cleared by stop; start and every posted task read it through a null-safe
     * call.
     */
    private var listener: NetworkListener? = null
    /**
     * Type codes written under typeKey; readSignalLevel and classifyNetwork branch on these same
     * values.
     */
    private val wifiType = 1
    private val cellularType = 2
    /**
     * Subtype codes share one key: cellular generations use 1 to 4 and Wi-Fi bands use 5 and 6, so
     * a subtype value never overlaps between transports.
     */
    private val unknownSubtype = 0
    private val gen2 = 1
    private val gen3 = 2
    private val gen4 = 3
    private val gen5 = 4
    private val wifi24Ghz = 5
    private val wifi5Ghz = 6
    private val typeKey = "type"
    private val levelKey = "level"
    private val subtypeKey = "subtype"

    private val rssiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Posting runs the listener on the main thread. The listener is read when the task
            // runs, so tasks queued before stop find it null and do nothing.
            ctx.mainThreadHandler.post {
                listener?.onStatusChanged(ctx, getNetworkInfo())
            }
        }
    }

    /**
     * Fires on Wi-Fi enable and disable state broadcasts and posts the same refresh as the RSSI
     * receiver.
     */
    private val wifiStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            ctx.mainThreadHandler.post {
                listener?.onStatusChanged(ctx, getNetworkInfo())
            }
        }
    }

    /**
     * Both overrides ignore the given network and post a full refresh, because getNetworkInfo
     * reads the active network again itself.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            context.mainThreadHandler.post {
                listener?.onStatusChanged(context, getNetworkInfo())
            }
        }

        override fun onLost(network: Network) {
            context.mainThreadHandler.post {
                listener?.onStatusChanged(context, getNetworkInfo())
            }
        }
    }

    /**
     * Fires when the displayed cellular network type changes, which can alter the subtype without
     * any change in connectivity.
     */
    private val displayInfoListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
            super.onDisplayInfoChanged(info)
            context.mainThreadHandler.post {
                listener?.onStatusChanged(context, getNetworkInfo())
            }
        }
    }

    override fun start(changeListener: NetworkListener) {
        listener = changeListener

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Display info needs the phone-state permission; without it none is heard.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            telephonyManager.listen(displayInfoListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED)

        context.registerReceiver(wifiStateReceiver, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION))
        context.registerReceiver(rssiReceiver, IntentFilter(WifiManager.RSSI_CHANGED_ACTION))

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // As a default-network callback it fires only for the network the system treats as
        // default, which is the one getNetworkInfo reads.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)

        // This first report runs on the calling thread, unlike the later reports, which are
        // posted.
        listener?.onStatusChanged(context, getNetworkInfo())
    }

    /**
     * Builds a new map on every call. Example: an active Wi-Fi network at 5180 MHz gives type 1, a
     * level from 0 to 3 and subtype 6.
     */
    override fun getNetworkInfo(): HashMap<String, Int> {
        var type = lastType
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork

        if (network != null) {
            val capabilities = cm.getNetworkCapabilities(network)
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    type = wifiType
                }
                // Checked after Wi-Fi, so a network that reports both transports is classed as
                // cellular.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    type = cellularType
                }
            }
        }

        val info = HashMap<String, Int>()
        info[typeKey] = type
        info[levelKey] = readSignalLevel(type)
        info[subtypeKey] = classifyNetwork(type)
        return info
    }

    /**
     * Any dataNetworkType not listed below, such as an unknown type, leaves the subtype at 0.
     */
    private fun classifyNetwork(networkType: Int): Int {
        var subtype = unknownSubtype

        if (networkType == cellularType) {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Without the permission dataNetworkType is not read, so the subtype stays unknown.
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                when (tm.dataNetworkType) {
                    NETWORK_TYPE_GPRS, NETWORK_TYPE_EDGE, NETWORK_TYPE_CDMA,
                    NETWORK_TYPE_1xRTT, NETWORK_TYPE_IDEN, NETWORK_TYPE_GSM -> {
                        subtype = gen2
                    }

                    NETWORK_TYPE_UMTS, NETWORK_TYPE_EVDO_0, NETWORK_TYPE_EVDO_A,
                    NETWORK_TYPE_HSDPA, NETWORK_TYPE_HSUPA, NETWORK_TYPE_HSPA,
                    NETWORK_TYPE_EVDO_B, NETWORK_TYPE_EHRPD,
                    NETWORK_TYPE_HSPAP, NETWORK_TYPE_TD_SCDMA -> {
                        subtype = gen3
                    }

                    // IWLAN is grouped with LTE as 4G here.
                    NETWORK_TYPE_LTE, NETWORK_TYPE_IWLAN, NETWORK_TYPE_LTE_CA -> {
                        subtype = gen4
                    }

                    NETWORK_TYPE_NR -> {
                        subtype = gen5
                    }
                }
            }
        } else if (networkType == wifiType) {
            val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The frequency is in MHz and comes from the current Wi-Fi connection.
            val freq = wm.connectionInfo.frequency
            subtype = if (is24Ghz(freq)) {
                wifi24Ghz
            } else if (is5Ghz(freq)) {
                wifi5Ghz
            } else {
                unknownSubtype
            }
        }

        return subtype
    }

    /**
     * Both bounds are inclusive, so channel 1 at 2412 MHz counts as 2.4 GHz.
     */
    private fun is24Ghz(freq: Int): Boolean = freq in 2401..2499

    /**
     * A frequency of 5180 MHz is inside this range, while 6 GHz channels such as 5955 MHz fall
     * outside it and give unknownSubtype.
     */
    private fun is5Ghz(freq: Int): Boolean = freq in 4901..5899

    /**
     * Levels are on different scales: cellular uses SignalStrength's 0 to 4, and Wi-Fi uses 0 to 3
     * from four buckets. Any other type gives 0.
     */
    private fun readSignalLevel(networkType: Int): Int {
        var level = 0

        if (networkType == cellularType) {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // A null signal strength gives level 0.
            level = tm.signalStrength?.level ?: 0
        } else if (networkType == wifiType) {
            val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val rssi = wm.connectionInfo.rssi
            // With 4 levels the result runs from 0 for the weakest RSSI to 3 for the strongest.
            level = WifiManager.calculateSignalLevel(rssi, 4)
        }

        return level
    }

    /**
     * Only valid after start, because unregistering a receiver that was never registered
     * throws IllegalArgumentException.
     */
    override fun stop() {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // LISTEN_NONE stops all events for this listener, so it undoes the conditional listen in
        // start.
        telephonyManager.listen(displayInfoListener, PhoneStateListener.LISTEN_NONE)

        context.unregisterReceiver(wifiStateReceiver)
        context.unregisterReceiver(rssiReceiver)

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(networkCallback)

        // Cleared only after every source is unregistered.
        listener = null
    }
}
