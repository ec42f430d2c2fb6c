/*
 * Reports the device's current connection to one NetworkListener as a map of three integers: the
 * transport kind, a signal level, and a cellular-generation or Wi-Fi-band code. start stores the
 * listener and registers for telephony display-info changes (only with phone-state permission),
 * Wi-Fi state and RSSI broadcasts, and default-network availability. It then sends one report at
 * once. Every event handler ignores its payload and posts a fresh getNetworkInfo snapshot to the
 * main thread. stop undoes each registration and clears the listener, so posts still queued at
 * that point find no listener and do nothing.
 */
package app.system

import ui.display.NetworkListener
import ui.display.NetworkMonitor
import app.device.CallbackUtil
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

class NetworkStatusMonitor(private val context: Context) : NetworkMonitor {
    /**
     * Transport codes stored under KEY_TYPE; getNetworkInfo reports unknownType (0) when the
     * active network has neither Wi-Fi nor cellular transport.
     */
    private val WIFI_TRANSPORT = 1
    private val CELLULAR_TRANSPORT = 2
    private val unknownType = 0
    /**
     * Subtype codes share one number range: 1–4 are cellular generations and 5–6 are Wi-Fi bands,
     * so a KEY_SUBTYPE value is never ambiguous between transports.
     */
    private val GEN_2G = 1
    private val GEN_3G  = 2
    private val GEN_4G  = 3
    private val GEN_5G  = 4
    private val WIFI_2_4G  = 5
    private val WIFI_5G  = 6
    val KEY_TYPE = "type"
    val KEY_LEVEL = "level"
    val KEY_SUBTYPE = "subtype"
    /**
     * Starting value for getNetworkInfo's local transport type, used when there is no active
     * network or no capabilities for it.
     */
    private var transportType = 0
    private var listener: NetworkListener? = null

    private val wifiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The listener is read when the posted block runs, not when the broadcast arrives, so
            // a stop in between suppresses the report.
            context.mainThreadHandler.post {
                this@NetworkStatusMonitor.listener?.onStatusChanged(context, getNetworkInfo())
            }
        }
    }
    /**
     * Same handling as wifiStateReceiver; RSSI broadcasts are what refresh the Wi-Fi signal level.
     */
    private val wifiRssiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            context.mainThreadHandler.post {
                this@NetworkStatusMonitor.listener?.onStatusChanged(context, getNetworkInfo())
            }
        }
    }
    /**
     * Only availability and loss of the default network trigger a report; capability or
     * link-property changes on the same network do not.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            context.mainThreadHandler.post {
                this@NetworkStatusMonitor.listener?.onStatusChanged(context, getNetworkInfo())
            }
        }

        override fun onLost(network: Network) {
            context.mainThreadHandler.post {
                this@NetworkStatusMonitor.listener?.onStatusChanged(context, getNetworkInfo())
            }
        }
    }

    private val phoneStateListener = object : PhoneStateListener() {
        // The new display info is not used; getNetworkInfo re-reads the data network type itself.
        override fun onDisplayInfoChanged(telephonyDisplayInfo : TelephonyDisplayInfo) {
            super.onDisplayInfoChanged(telephonyDisplayInfo)
            context.mainThreadHandler.post {
                this@NetworkStatusMonitor.listener?.onStatusChanged(context, getNetworkInfo())
            }
        }
    }

    private val telephonyCallback = CallbackUtil.wrap(CellularCallback())

    /**
     * Returns a cellular generation or Wi-Fi band code for the given transport, and unknownType
     * for anything else.
     */
    private fun mapDataNetworkType(transportType: Int): Int {
        if (transportType == CELLULAR_TRANSPORT) {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // Example: NETWORK_TYPE_LTE gives GEN_4G (3), and NETWORK_TYPE_NR gives GEN_5G
                // (4).
                when (telephonyManager.dataNetworkType) {
                    TelephonyManager.NETWORK_TYPE_GPRS, //1
                    TelephonyManager.NETWORK_TYPE_EDGE, //2
                    TelephonyManager.NETWORK_TYPE_CDMA, //4
                    TelephonyManager.NETWORK_TYPE_1xRTT, //7
                    TelephonyManager.NETWORK_TYPE_IDEN, //11
                    TelephonyManager.NETWORK_TYPE_GSM //16
                        -> return GEN_2G
                    TelephonyManager.NETWORK_TYPE_UMTS, //3
                    TelephonyManager.NETWORK_TYPE_EVDO_0, //5
                    TelephonyManager.NETWORK_TYPE_EVDO_A, //6
                    TelephonyManager.NETWORK_TYPE_HSDPA, //8
                    TelephonyManager.NETWORK_TYPE_HSUPA, //9
                    TelephonyManager.NETWORK_TYPE_HSPA, //10
                    TelephonyManager.NETWORK_TYPE_EHRPD, //14
                    TelephonyManager.NETWORK_TYPE_HSPAP, //15
                    TelephonyManager.NETWORK_TYPE_TD_SCDMA, //17
                    TelephonyManager.NETWORK_TYPE_EVDO_B //12
                    -> return GEN_3G
                    TelephonyManager.NETWORK_TYPE_LTE, //13
                    TelephonyManager.NETWORK_TYPE_IWLAN, //18
                    TelephonyManager.NETWORK_TYPE_LTE_CA //19
                    -> return GEN_4G
                    TelephonyManager.NETWORK_TYPE_NR //20
                    -> return GEN_5G
                }
            }
            // Reached without phone-state permission or for a network type not listed above.
            return unknownType
        } else if (transportType == WIFI_TRANSPORT) {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // Example: 2437 MHz gives WIFI_2_4G (5), and 5180 MHz gives WIFI_5G (6). A frequency
            // outside both ranges falls through to unknownType.
            val frequency = wifiInfo.frequency
            if (isWifi24GHz(frequency)) {
                return WIFI_2_4G
            } else if (isWifi5GHz(frequency)) {
                return WIFI_5G
            }
        }
        return unknownType
    }

    /**
     * Level scale depends on transport, and unknown transports get 0, which matches the weakest
     * level.
     */
    private fun getSignalLevel(transportType: Int): Int {
        if (transportType == CELLULAR_TRANSPORT) {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val signalStrength = telephonyManager.signalStrength
            // A null SignalStrength is reported as 0, the same as the weakest signal.
            return signalStrength?.level ?: 0
        } else if (transportType == WIFI_TRANSPORT) {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            val rssi = wifiInfo.rssi
            // With 4 levels, the RSSI is bucketed into 0–3.
            return WifiManager.calculateSignalLevel(rssi, 4)
        }
        return 0
    }

    // Whether the frequency lies in the 2.4 GHz band (commonly 2401-2500 MHz)
    private fun isWifi24GHz(frequency: Int): Boolean {
        // until excludes the end, so this accepts 2401 through 2499.
        return frequency in 2401 until 2500
    }

    // Whether the frequency lies in the 5 GHz band (commonly 4901-5900 MHz)
    private fun isWifi5GHz(frequency: Int): Boolean {
        // Accepts 4901 through 5899.
        return frequency in 4901 until 5900
    }


    /**
     * The listener is set first so the initial report and any early event reach it.
     */
    override fun start(listener: NetworkListener) {
        this.listener = listener
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Display info needs the phone-state permission on some versions; without it none is heard.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager.listen(
                phoneStateListener,
                PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED
            )
        }
        context.registerReceiver(wifiStateReceiver, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION))
        context.registerReceiver(wifiRssiReceiver, IntentFilter(WifiManager.RSSI_CHANGED_ACTION))
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        // This first report is delivered directly on the caller's thread, not posted to the main
        // thread.
        this.listener?.onStatusChanged(context, getNetworkInfo())
    }

    override fun getNetworkInfo(): HashMap<String, Int> {
        // A local copy, so the field is never overwritten by a lookup.
        var transportType = this.transportType
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.activeNetwork?.let { network ->
            connectivityManager.getNetworkCapabilities(network)?.let {
                if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    transportType = WIFI_TRANSPORT
                }
                // Checked after Wi-Fi, so a network with both transports is reported as cellular.
                if (it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    transportType = CELLULAR_TRANSPORT
                }
            }
        }
        val table = HashMap<String, Int>()
        table[KEY_TYPE] = transportType
        // The signal level and subtype are derived from the resolved transport, so both fall to
        // their unknown values when the transport is unknown.
        table[KEY_LEVEL] = getSignalLevel(transportType)
        table[KEY_SUBTYPE] = mapDataNetworkType(transportType)
        return table
    }

    override fun stop() {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so stop must follow a start and must not be called twice.
        context.unregisterReceiver(wifiStateReceiver)
        context.unregisterReceiver(wifiRssiReceiver)
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(networkCallback)
        this.listener = null
    }
}
