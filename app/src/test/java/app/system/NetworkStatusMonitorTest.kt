/*
 * Runs the shared NetworkMonitorRules against NetworkStatusMonitor.
 */
package app.system

import app.connectivity.NetworkMonitorRules
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkStatusMonitorTest : NetworkMonitorRules(::NetworkStatusMonitor)
