/*
 * Registers with the activity manager as a process observer and as the activity controller, to
 * follow crashes and app-not-responding reports. A crash in a package whose root task is visible
 * is passed to crashCallback with the package name and that task's display id. ANR reports are
 * tracked per pid in anrTimes. Controller and observer callbacks may run on binder threads, so
 * every access to the map holds its lock. startMonitoring registers both hooks, and stopMonitoring
 * unregisters the observer and clears the controller.
 */
package app.system

import android.app.ActivityManager
import android.app.ActivityTaskManager
import android.app.IActivityController
import android.app.IActivityManager
import android.app.IProcessObserver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import callback.BiCallback

class ProcessWatcher(
    private val context: Context,
    val crashCallback: BiCallback
) {

    private val activityManager: IActivityManager = ActivityManager.getService()
    private val processObserver = ProcessObserverImpl()
    private val activityController = ActivityControllerImpl()

    // pid -> uptime at which the first ANR for it was reported
    private val anrTimes = HashMap<Int, Long>()

    fun startMonitoring() {
        activityManager.registerProcessObserver(processObserver)
        activityManager.setActivityController(activityController, false)
    }

    fun stopMonitoring() {
        activityManager.unregisterProcessObserver(processObserver)
        activityManager.setActivityController(null, false)
    }

    /**
     * Returns the first root task whose component matches the package; top, base, original and
     * real activity are tried in that order. Returns null if the task list is null or nothing
     * matches.
     */
    private fun findRootTaskInfo(packageName: String): ActivityTaskManager.RootTaskInfo? {
        for (rootTaskInfo in activityManager.allRootTaskInfos ?: return null) {
            val componentName = rootTaskInfo.topActivity
                ?: rootTaskInfo.baseActivity
                ?: rootTaskInfo.origActivity
                ?: rootTaskInfo.realActivity

            if (componentName?.packageName == packageName) {
                return rootTaskInfo
            }
        }
        return null
    }

    /**
     * Entries 600,000 ms (ten minutes) old or older are always removed. A newer entry stays only
     * while its pid is still in the running process list. For example, an entry made at uptime
     * 1,000,000 survives a prune at 1,500,000 only if its process runs, and is removed at
     * 1,600,000 regardless.
     */
    fun pruneAnrEntries() {
        synchronized(anrTimes) {
            val entries = anrTimes.entries.iterator()
            while (entries.hasNext()) {
                val (pid, timestamp) = entries.next()
                if (SystemClock.uptimeMillis() - timestamp < 600_000L) {
                    // A recent entry stays while its process still runs.
                    if (activityManager.runningAppProcesses?.none { it.pid == pid } != false) {
                        // Also reached when the running process list is null, because the check
                        // keeps an entry only when none returns false.
                        entries.remove()
                    }
                } else {
                    entries.remove()
                }
            }
        }
    }

    private inner class ActivityControllerImpl : IActivityController.Stub() {
        /**
         * Every activity start and resume is allowed.
         */
        override fun activityResuming(packageName: String?): Boolean = true
        override fun activityStarting(intent: Intent?, packageName: String?): Boolean = true

        /**
         * Only a crash in a visible task triggers the callback. true is returned in every case,
         * including null package names.
         */
        override fun appCrashed(
            packageName: String?,
            pid: Int,
            error: String?,
            eventId: String?,
            time: Long,
            stackTrace: String?
        ): Boolean {
            if (packageName != null) {
                val taskInfo = findRootTaskInfo(packageName)
                if (taskInfo?.visible == true) {
                    crashCallback.invoke(packageName, taskInfo.displayId)
                }
            }
            return true
        }

        /**
         * Early not-responding notices are answered with 0 and nothing is recorded.
         */
        override fun appEarlyNotResponding(packageName: String?, pid: Int, reason: String?): Int = 0

        /**
         * The first report for a pid records its time and answers 1; the next one clears the entry
         * and answers 0, so answers for one pid alternate 1, 0, 1.
         */
        override fun appNotResponding(packageName: String?, pid: Int, reason: String?): Int {
            synchronized(anrTimes) {
                return if (anrTimes[pid] == null) {
                    anrTimes[pid] = SystemClock.uptimeMillis()
                    1
                } else {
                    anrTimes.remove(pid)
                    0
                }
            }
        }

        /**
         * System not-responding reports are always answered with -1.
         */
        override fun systemNotResponding(packageName: String?): Int = -1
    }

    private inner class ProcessObserverImpl : IProcessObserver.Stub() {
        /**
         * Every foreground change prunes the whole map.
         */
        override fun onForegroundActivitiesChanged(pid: Int, uid: Int, hasForeground: Boolean) {
            pruneAnrEntries()
        }

        override fun onForegroundServicesChanged(pid: Int, uid: Int, flags: Int) {}

        /**
         * The dead pid is removed directly, then the rest of the map is pruned.
         */
        override fun onProcessDied(pid: Int, uid: Int) {
            synchronized(anrTimes) {
                anrTimes.remove(pid)
            }
            pruneAnrEntries()
        }
    }
}
