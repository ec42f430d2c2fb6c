/*
 * Backs the hotspot calls on the Methods channel; both state callbacks take null to stop reports,
 * and monitoring runs from engine setup until destroy.
 */
package ui.display

interface HotspotController {
    fun startMonitoring()
    fun stopMonitoring()
    fun isApEnabled(): Boolean
    fun startHotspot()
    fun stopHotspot()
    fun getSsid(): String
    fun setSsid(value: String)
    fun getPassword(): String
    fun setPassword(value: String)
    fun setUse24GhzBand(value: Boolean)
    fun isReady(): Boolean
    fun setServiceStateCallback(value: ((Boolean) -> Unit)?)
    fun setWifiApStateCallback(value: ((Boolean) -> Unit)?)
}
