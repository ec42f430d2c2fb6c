/*
 * Watches app processes through the ActivityManager service. Once registerWatchers installs them,
 * ActivityControllerStub reports crashes of processes that match a visible stack's top package to
 * crashCallback with that stack's display id. The same stub decides ANR answers from pidTimes, a
 * per-pid record of the first ANR. ProcessObserverStub prunes that record as processes die or
 * change foreground. unregisterWatchers removes both hooks.
 */
package app.connectivity

import android.app.ActivityManager
import android.app.ActivityManager.StackInfo
import android.app.IActivityController
import android.app.IProcessObserver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import callback.BiCallback

@Suppress("unused")
class ProcessWatcher(val context: Context, val crashCallback: BiCallback) {
    /**
     * Maps a pid to the uptime of its first recorded ANR; every access is synchronized on the map,
     * because binder callbacks may arrive on different threads.
     */
    private val pidTimes = HashMap<Int, Long>()

    private val activityManager = ActivityManager.getService()
    private val processObserver =
        ProcessObserverStub()
    private val activityController = ActivityControllerStub()


    @Suppress("unused")
    inner class ActivityControllerStub : IActivityController.Stub() {
        override fun activityStarting(intent: Intent?, pkg: String?): Boolean {
            return true
        }

        override fun activityResuming(pkg: String?): Boolean {
            return true
        }

        override fun appCrashed(
            processName: String?,
            pid: Int,
            shortMsg: String?,
            longMsg: String?,
            timeMillis: Long,
            stackTrace: String?
        ): Boolean {
            // Report crashes of visible apps to the callback
            if (processName != null){
                // Matches the process name exactly against the top activity's package, so a
                // process whose name differs from its package, such as one with a ":" suffix,
                // finds no stack.
                val vis = findStackForPackage(processName)
                if (vis != null && vis.visible){
                    crashCallback(processName, vis.displayId)
                }
            }
            return true
        }

        override fun appEarlyNotResponding(processName: String?, pid: Int, annotation: String?): Int {
            return 0
        }

        // Alternates per pid: the first ANR records the time and returns 1, a second returns 0 and
        // forgets the pid, and a third starts over with 1.
        override fun appNotResponding(processName: String?, pid: Int, processStats: String?): Int {
            synchronized(pidTimes) {
                if (pidTimes[pid] == null) {
                    // First ANR for this pid: remember when it happened
                    pidTimes[pid] = SystemClock.uptimeMillis()
                } else {
                    // Seen before: forget it
                    pidTimes.remove(pid)
                    return 0
                }
            }
            return 1
        }

        override fun systemNotResponding(msg: String?): Int {
            return -1
        }
    }

    /**
     * Returns the first stack whose top activity belongs to the package, or null when none does.
     */
    fun findStackForPackage(packageName: String?): StackInfo? {
        return activityManager.allStackInfos.find { stackInfo ->
            stackInfo.topActivity?.packageName == packageName
        }
    }

    inner class ProcessObserverStub : IProcessObserver.Stub() {

        override fun onForegroundActivitiesChanged(
            pid: Int,
            uid: Int,
            foregroundActivities: Boolean
        ) {
            // Prune our internal list of ANRs.
            pruneStaleProcesses()
        }

        override fun onProcessDied(pid: Int, uid: Int) {
            // Process died. Remove from the list.
            synchronized(pidTimes) {
                pidTimes.remove(pid)
            }
            pruneStaleProcesses()
        }

        override fun onForegroundServicesChanged(pid: Int, uid: Int, serviceTypes: Int) {
            // Ignored
        }
    }

    /**
     * Entries older than 600,000 ms are dropped. Younger ones are dropped only when no running
     * process has that pid, or when the process list is null. E.g. an ANR at uptime 1,000,000
     * checked at 1,300,000 is 300,000 ms old and stays while its pid runs.
     */
    private fun pruneStaleProcesses() {
        synchronized(pidTimes) {
            val iterator = pidTimes.entries.iterator()
            while (iterator.hasNext()) {
                val (key, value) = iterator.next()
                // ANR less than 10 minutes ago?
                if (SystemClock.uptimeMillis() - value < (10 * 60 * 1000)) {
                    // Is it still running? Only a process that is gone loses its entry.
                    if (activityManager.runningAppProcesses?.all { it.pid != key } != false)
                        iterator.remove()
                } else {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Installs the process observer and the activity controller.
     */
    fun registerWatchers() {
        activityManager.registerProcessObserver(processObserver)
        activityManager.setActivityController(activityController, false)
    }

    /**
     * Removes the observer and clears the activity controller.
     */
    fun unregisterWatchers() {
        activityManager.unregisterProcessObserver(processObserver)
        activityManager.setActivityController(null, false)
    }

}
