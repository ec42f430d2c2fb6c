/*
 * Reports crashes in visible apps and answers ANR queries on behalf of the activity manager
 * service. startMonitoring registers the process observer and installs the controller, and
 * stopMonitoring undoes both, so the two calls should be paired. Binder callbacks and pruning
 * share pidTimestamps, and each access locks on that map.
 */
package app.appview

import android.app.ActivityManager
import android.app.ActivityManager.StackInfo
import android.app.IActivityController
import android.app.IProcessObserver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import callback.BiCallback

/**
 * Ten minutes in milliseconds. An entry younger than this survives pruning only while its pid is
 * still running, and older entries are always dropped.
 */
private const val ANR_EXPIRATION_MS = 600000L

/** Watches the apps' crashes and ANRs through IActivityController and IProcessObserver. */
internal class CrashMonitor(
    private val context: Context,
    private val crashCallback: BiCallback
) {
    /**
     * Maps a pid to the uptimeMillis of its first appNotResponding call.
     */
    private val pidTimestamps = HashMap<Int, Long>()
    private val pidCache      = HashMap<String, Int>()
    private val activityManager = ActivityManager.getService()

    /**
     * Prunes the ANR entries when the foreground activities change
     * or a process dies.
     */
    private val processObserver = object : IProcessObserver.Stub() {
        override fun onForegroundActivitiesChanged(pid: Int, uid:Int, foregroundActivities: Boolean){
            pruneStalePids()
        }
        override fun onForegroundServicesChanged(pid: Int, uid: Int, serviceTypes: Int){}
        override fun onProcessDied(pid: Int, uid: Int){
            // The dead pid is removed first. The rest are then pruned by age or by whether their
            // process is still running.
            synchronized(pidTimestamps) { pidTimestamps.remove(pid) }
            pruneStalePids()
        }
    }

    private val activityController = object : IActivityController.Stub() {
        override fun activityResuming(pkg: String?): Boolean = true
        override fun activityStarting(intent: Intent?, pkg: String?): Boolean  = true
        override fun appCrashed(
            process: String?, pid: Int, shortMessage: String?,
            longMessage: String?, timeMillis: Long, stackTrace: String?
        ): Boolean {
            // A crash is reported only when a stack's top activity package equals the process name
            // and that stack is visible, and the stack's display id is passed along. A crash in a
            // hidden stack produces no callback.
            process?.let { pkg ->
                findStackInfoByPackage(pkg)?.let { stack ->
                    if (stack.visible) crashCallback(pkg, stack.displayId)
                }
            }
            return true
        }

        override fun systemNotResponding(message: String?): Int = -1

        override fun appEarlyNotResponding(process: String?, pid: Int, annotation: String?): Int = 0

        /** Returns 1 on a pid's first ANR, then 0 on the next one, forgetting the pid. */
        override fun appNotResponding(process: String?, pid: Int, annotation: String?): Int {
            synchronized(pidTimestamps) {
                // Example for pid 42: the first call stores its time and returns 1, the second
                // removes the entry and returns 0, and a third returns 1 again.
                if (pidTimestamps[pid] == null) {
                    pidTimestamps[pid] = SystemClock.uptimeMillis()
                    return 1
                }
                pidTimestamps.remove(pid)
                return 0
            }
        }
    }

    /**
     * Picks the first stack whose top activity matches. Stacks with no top activity never match,
     * and null is returned if none does.
     */
    private fun findStackInfoByPackage(packageName: String): StackInfo? =
        activityManager.allStackInfos.find { it.topActivity?.packageName == packageName }

    /** Drops the appNotResponding pid entries that are stale or whose process has died. */
    private fun pruneStalePids() {
        synchronized(pidTimestamps) {
            // An entry 700000 ms old is removed at once. One 5000 ms old is removed only if no
            // running process has that pid or the list is null.
            pidTimestamps.entries.removeAll { (pid, ts) ->
                // A recent entry stays while its process still runs.
                if (SystemClock.uptimeMillis() - ts < ANR_EXPIRATION_MS) {
                    return@removeAll activityManager.runningAppProcesses?.firstOrNull { it.pid == pid } == null
                }
                true
            }
        }
    }

    fun startMonitoring() {
        activityManager.apply {
            registerProcessObserver(processObserver)
            setActivityController(activityController, false)
        }
    }

    fun stopMonitoring() {
        activityManager.apply {
            unregisterProcessObserver(processObserver)
            // Clearing passes null rather than restoring any earlier controller.
            setActivityController(null, false)
        }
    }
}
