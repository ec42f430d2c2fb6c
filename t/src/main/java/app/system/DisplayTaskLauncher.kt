/*
 * Mirrors the system task stack onto the base launcher's per-display views. A TaskStackListener,
 * registered in onReset and removed in onRelease, reacts when tasks are created, brought to front,
 * re-described or removed. On the UI thread it records in displayPackages which package each
 * display shows and reports it to that display's view, or clears the display. startApp, reached
 * from onAppStarted or from a view bound in onAppProgress, either brings an existing root task of
 * the package forward on the target display or launches the package's first launcher activity
 * fullscreen there. For secondary displays it also queues the package in pendingPackages, so the
 * next visible description change on that display moves focus to the new root task.
 */
package app.system

import ui.display.BaseLauncher
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.ActivityTaskManager
import android.app.PendingIntent
import android.app.TaskStackListener
import android.app.WindowConfiguration
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.LauncherApps
import android.view.Display

class DisplayTaskLauncher(context: Context) : BaseLauncher(context) {

    /**
     * Each callback finds the affected root task or display itself, then does the view and map
     * work inside runOnUiThread, which needs the context to be an Activity.
     */
    inner class TaskListener : TaskStackListener() {
        /**
         * The id and display of the root task holding the new task are what reach
         * updateDisplayPackage, not those of the new task itself.
         */
        override fun onTaskCreated(taskId: Int, componentName: ComponentName?) {
            super.onTaskCreated(taskId, componentName)
            if (componentName == null)
                return

            // Task ids are matched against root task ids and each root task's child tasks, so a root
            // task whose id equals the task id is found too.
            val rootTaskInfo = findRootTaskInfo(taskId) ?: return

            activityTaskManager.setTaskResizeable(taskId, ActivityInfo.RESIZE_MODE_FORCE_RESIZEABLE)
            (context as Activity).runOnUiThread { updateDisplayPackage(rootTaskInfo.taskId, componentName, rootTaskInfo.displayId) }
        }

        /**
         * The component is the first non-null of topActivity, baseActivity, origActivity and
         * realActivity; if all are null the event is ignored, and unlike onTaskCreated the task's
         * own id is used.
         */
        override fun onTaskMovedToFront(taskInfo: ActivityManager.RunningTaskInfo?) {
            super.onTaskMovedToFront(taskInfo)
            if (taskInfo == null)
                return

            val componentName = taskInfo.topActivity ?: taskInfo.baseActivity ?: taskInfo.origActivity ?: taskInfo.realActivity ?: return
            (context as Activity).runOnUiThread {
                updateDisplayPackage(taskInfo.taskId, componentName, taskInfo.displayId)
            }
        }

        /**
         * Example: removing the only task on display 2 leaves no other root task there, so
         * clearDisplay(2) runs; if a hidden root task remains, nothing is updated and the recorded
         * package stays.
         */
        override fun onTaskRemovalStarted(taskInfo: ActivityManager.RunningTaskInfo?) {
            super.onTaskRemovalStarted(taskInfo)
            if (taskInfo == null)
                return

            val displayId = taskInfo.displayId
            // Null when no root task holds the removed task any more, and then no root task on the
            // display is skipped by id.
            val rootTaskId = findRootTaskInfo(taskInfo.taskId)?.taskId

            // set when another root task remains on the same display, visible or not
            var hasOtherRootTask = false
            val rootTaskInfos = activityManager.allRootTaskInfos
            for (rootTaskInfo in rootTaskInfos) {
                // Root tasks on other displays and the one that holds the removed task are skipped.
                if (rootTaskInfo.displayId != displayId || rootTaskInfo.taskId == rootTaskId)
                    continue

                // Set before the visibility check, so even a hidden remaining root task keeps the
                // display from being cleared.
                hasOtherRootTask = true
                if (!rootTaskInfo.visible)
                    continue

                (context as Activity).runOnUiThread {
                    val componentName = rootTaskInfo.topActivity
                    updateDisplayPackage(rootTaskInfo.taskId, componentName, displayId)
                }
                // Only the first visible remaining root task is shown.
                break
            }

            if (!hasOtherRootTask) {
                (context as Activity).runOnUiThread {
                    clearDisplay(displayId)
                }
            }
        }

        /**
         * The event's task must belong to a visible root task before the display's pending entry
         * is taken.
         */
        override fun onTaskDescriptionChanged(info: ActivityManager.RunningTaskInfo?) {
            super.onTaskDescriptionChanged(info)
            info ?: return
            val componentName = info.topActivity ?: info.baseActivity ?: info.origActivity ?: info.realActivity ?: return
            val rootTaskInfo = findRootTaskInfo(info.taskId) ?: return
            if (!rootTaskInfo.visible)
                return

            (context as Activity).runOnUiThread {
                // The pending entry is consumed on the first visible description change, even when
                // its package does not match.
                val pending = pendingPackages.remove(info.displayId) ?: return@runOnUiThread
                if (pending != componentName.packageName)
                    return@runOnUiThread
                // Focus is moved only for the package startApp queued for this display.
                activityTaskManager.setFocusedRootTask(rootTaskInfo.taskId)
            }
        }
    }

    /**
     * One instance is passed to both registerTaskStackListener and unregisterTaskStackListener; as
     * an inner class it reads this launcher's maps and views.
     */
    val taskListener = TaskListener()
    private val activityManager = ActivityManager.getService()
    private val activityTaskManager = ActivityTaskManager.getService()
    private val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    /**
     * Maps a display id to the package last recorded as shown there; updateDisplayPackage keeps
     * each package under at most one display.
     */
    private val displayPackages = HashMap<Int, String>()
    /**
     * Maps a display id to the package startApp last launched there; a later launch on the same
     * display overwrites an entry not yet consumed.
     */
    private val pendingPackages = HashMap<Int, String>()

    /**
     * Sends the intent as a PendingIntent with activityOptions as the send options, carrying the
     * launch display and windowing mode.
     */
    private fun launchIntent(intent: Intent, activityOptions: ActivityOptions) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every launch,
        // replacing its extras.
        val pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        try {
            // Only the options bundle is given; no fill-in intent, completion callback, handler or
            // permission is set.
            pending.send(null, 0, null, null, null, null, activityOptions.toBundle())
        }
        catch (ex: PendingIntent.CanceledException) {
            // The checked cancellation is rethrown unchecked so callers need no handler.
            throw RuntimeException(ex)
        }
    }

    /**
     * Example: with package p's root task hidden on display 2, startApp(v, 2, p) focuses it and
     * shows its stack without launching; with p's root task on display 0 instead, display 2 is
     * queued for p and a launch targeting display 2 is sent.
     */
    private fun startApp(viewId: Int, displayId: Int, packageName: String) {
        // -1 is the invalid display. A display with no view, such as the default one, still
        // launches.
        if (displayId == -1) throw IllegalStateException("start app on invalid display")
        // Whitespace-only names are rejected as well.
        if (packageName.trim().length <= 0) throw IllegalStateException("packageName is empty")

        if (displayId == Display.DEFAULT_DISPLAY) {
            // On the default display the package's display mapping is dropped, so a later callback
            // can record it again.
            removeDisplayPackage(packageName)
        }

        val existingRootTask = findRootTaskInfoForPackage(packageName)
        // An existing root task on the target display is brought forward instead of starting a second
        // launch.
        if (existingRootTask != null && existingRootTask.displayId == displayId) {
            // A visible root task is not refocused, but its stack is still shown when the
            // display's view is a DisplayControl.
            if (!existingRootTask.visible)
                activityTaskManager.setFocusedRootTask(existingRootTask.taskId)
            getAppViewByDisplayId(displayId)?.let { view ->
                if (view is BaseLauncher.DisplayControl) {
                    view.showStack(existingRootTask.taskId)
                }
            }
            return
        }

        if (displayId != Display.DEFAULT_DISPLAY)
            // Recorded only for secondary displays, for onTaskDescriptionChanged to focus the new
            // root task.
            pendingPackages[displayId] = packageName
        // Packages without a launcher activity are not started.
        val intent = createLaunchIntent(packageName) ?: return
        IntentFlagsHelper().applyLaunchFlags(intent)

        val activityOptions = ActivityOptions.makeBasic()
        activityOptions.launchDisplayId = displayId
        activityOptions.launchWindowingMode = WindowConfiguration.WINDOWING_MODE_FULLSCREEN
        launchIntent(intent, activityOptions)
    }

    /**
     * Only the map entry is dropped, from whichever display holds the package; that display's view
     * is not told.
     */
    private fun removeDisplayPackage(packageName: String) {
        val currentDisplay = findDisplayForPackage(packageName) ?: return
        displayPackages.remove(currentDisplay)
    }

    /**
     * Resets the display's view to no package and reports an empty package name with false.
     */
    private fun clearDisplay(displayId: Int) {
        // Ignored after unregister, since queued UI callbacks may still run.
        if (!registered) return
        val appView = getAppViewByDisplayId(displayId) ?: return
        // The entry is removed only when the display has a view, since the lookup above returns
        // early otherwise.
        displayPackages.remove(displayId)
        appView.setCurrentPackageName(null)
        notifyPackageEvent(appView.viewId, "", false)
    }

    private fun findDisplayForPackage(packageName: String): Int? {
        for (item in displayPackages) {
            if (item.value == packageName)
                // The first match is returned; updateDisplayPackage keeps each package on at most
                // one display.
                return item.key
        }
        return null
    }

    /**
     * Each call scans a fresh allRootTaskInfos list, matching a root task's own id or one of its
     * childTaskIds, and gives null when none matches.
     */
    private fun findRootTaskInfo(taskId: Int): ActivityTaskManager.RootTaskInfo? {
        val rootTasks = activityManager.allRootTaskInfos
        for (rootTask in rootTasks) {
            if (rootTask.taskId == taskId)
                return rootTask
            val tasks = rootTask.childTaskIds
            for (task in tasks) {
                if (task == taskId)
                    return rootTask
            }
        }

        return null
    }

    /**
     * Only the top activity's package is compared, so a package below another app's activity is
     * not found; the first match in list order wins.
     */
    private fun findRootTaskInfoForPackage(packageName: String): ActivityTaskManager.RootTaskInfo? {
        val rootTasks = activityManager.allRootTaskInfos
        for (rootTask in rootTasks) {
            val top = rootTask.topActivity ?: continue
            if (top.packageName == packageName)
                return rootTask
        }

        return null
    }

    private fun createLaunchIntent(packageName: String): Intent? {
        // Only the first launcher activity of the package is used; null or empty lists give null.
        val mainActivities = launcherApps.getActivityList(packageName, context.getUser())
        if (mainActivities == null || mainActivities.size <= 0)
            return null
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(mainActivities[0].componentName)
    }

    /**
     * Example: package p recorded on display 1 is reported on display 2, so entry 1 is dropped, 2
     * maps to p, and display 2's view shows the stack and reports p with true.
     */
    private fun updateDisplayPackage(rootTaskId: Int, activity: ComponentName, displayId: Int) {
        if (!registered) return
        // Without a view for the display nothing is recorded, so no entry exists for that display.
        val appView = getAppViewByDisplayId(displayId) ?: return

        val display = displayPackages[displayId]
        // Already recorded for this display, so the view is left unchanged.
        if (display == activity.packageName)
            return
        // The package is removed from any other display before being recorded here.
        removeDisplayPackage(activity.packageName)
        displayPackages[displayId] = activity.packageName
        (appView as? BaseLauncher.DisplayControl)?.showStack(rootTaskId)
        appView.setCurrentPackageName(activity.packageName)
        notifyPackageEvent(appView.viewId, activity.packageName, true)
    }

    /**
     * Only the entry for the view's own display is dropped; any pendingPackages entry for that
     * display stays.
     */
    override fun removeAppView(viewId: Int) {
        val appView = getAppViewById(viewId) ?: return
        // The mapping is dropped before the base class removes the view.
        displayPackages.remove(appView.displayId)
        super.removeAppView(viewId)
    }

    protected fun finalize() {
        // Unregisters on collection in case unregister was never called.
        activityManager.unregisterTaskStackListener(taskListener)
    }

    /**
     * Example: p's root task is visible on display 3 but no view exists for display 3, so the
     * result is false.
     */
    override fun isPackageSupported(packageName: String): Boolean {
        val task = findRootTaskInfoForPackage(packageName) ?: return false
        if (!task.visible)
            return false
        // A visible root task counts as shown only when a view exists for its display.
        getAppViewByDisplayId(task.displayId) ?: return false
        return true
    }

    /**
     * True between onReset and onRelease; updateDisplayPackage and clearDisplay do nothing while
     * it is false.
     */
    private var registered = false
    override fun onReset() {
        // The flag keeps the listener from being registered twice.
        if (registered) return
        activityManager.registerTaskStackListener(taskListener)
        registered = true
    }

    /**
     * Any exception from startApp, including its checks for display -1 and an empty package, is
     * rethrown as a RuntimeException whose message holds the display, the package and the original
     * exception's text.
     */
    override fun onAppStarted(displayId: Int, packageName: String) {
        try {
            // With no view for the display, -1 is passed as the view id, and startApp still
            // launches.
            startApp(getAppViewByDisplayId(displayId)?.viewId ?: -1, displayId, packageName)
        }
        catch (ex: Exception) {
            throw RuntimeException("startAppOnDisplay $displayId $packageName: $ex")
        }
    }

    /**
     * Nothing is launched here; the callback handed to bindPackage calls startApp with whatever
     * view id, display id and package it receives, wrapping failures as onAppStarted does.
     */
    override fun onAppProgress(id: Int, packageName: String, scaleFactor: Double) {
        val view = getAppViewById(id) ?: return
        // The scale factor is applied only when the view invokes the launcher, not at this call.
        view.bindPackage(packageName) { viewId, targetDisplayId, targetPackage ->
            view.setScalingFactor(scaleFactor)
            try {
                startApp(viewId, targetDisplayId, targetPackage)
            }
            catch (ex: Exception) {
                throw RuntimeException("startAppOnView $viewId $targetDisplayId $targetPackage: $ex")
            }
        }
    }

    /**
     * A second call, or a call before onReset, does nothing, and a later onReset registers the
     * listener again.
     */
    override fun onRelease() {
        if (!registered) return
        activityManager.unregisterTaskStackListener(taskListener)
        registered = false
    }
}
