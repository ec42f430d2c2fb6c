/*
 * Reports to one listener between start and stop, and answers snapshots on request.
 */
package ui.display

interface NetworkMonitor {
    fun start(listener: NetworkListener)
    fun stop()
    fun getNetworkInfo(): HashMap<String, Int>
}
