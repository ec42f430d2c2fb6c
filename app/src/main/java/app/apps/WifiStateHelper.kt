/*
 * Reads and switches the device Wi-Fi radio through WifiManager, and checks whether a user
 * restriction forbids changing Wi-Fi state. The restriction lookup uses UserManager only on API 33
 * and later; when it cannot run, no restriction is reported, so changes count as allowed.
 */
package app.apps

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.UserManager

class WifiStateHelper(private val context: Context) {
    fun isAndroid13OrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }

    /**
     * Below API 33, no restriction is ever reported.
     */
    private fun hasUserRestriction(context: Context, key: String): Boolean {
        if (!isAndroid13OrLater())
            return false

        // A missing UserManager also counts as no restriction, so isWifiChangeAllowed then returns
        // true.
        val userManager = context.getSystemService(
            UserManager::class.java
        ) ?: return false
        return userManager.hasUserRestriction(key)
    }

    /**
     * Uses the context passed in, not the constructor's.
     */
    fun isWifiChangeAllowed(context: Context) = !hasUserRestriction(
        context, UserManager.DISALLOW_CHANGE_WIFI_STATE
    )

    @Suppress("DEPRECATION")
    fun isWifiEnabled(): Boolean {
        // Without a WifiManager, Wi-Fi is reported as off.
        val wifiManager = context.getSystemService(WifiManager::class.java)?:
            return false
        return wifiManager.isWifiEnabled
    }

    @Suppress("DEPRECATION")
    fun setWifiEnabled(v: Boolean): Boolean {
        // Returns false when no WifiManager exists; otherwise returns whatever setWifiEnabled
        // reports.
        val wifiManager = context.getSystemService(WifiManager::class.java)?:
            return false
        return wifiManager.setWifiEnabled(v)
    }
}
