/*
 * Tracks which package is shown on each display that backs an app view, and launches packages onto
 * those displays. A TaskStackListener is registered in onReset and removed in onRelease. Its
 * callbacks look up stack info on the calling thread, then post the work to the UI thread. There,
 * updateDisplayPackage or clearDisplay edit displayPackages, set the view's current package and
 * notify listeners. onAppProgress and onAppStarted both reach startAppOnDisplay, which either
 * shows a stack already on the target display or sends a launcher intent with display and
 * fullscreen options.
 */
package app.appview

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.ActivityTaskManager
import android.app.PendingIntent
import android.app.TaskStackListener
import android.app.WindowConfiguration.WINDOWING_MODE_FULLSCREEN
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.LauncherApps
import android.view.Display.INVALID_DISPLAY
import ui.display.AppView
import ui.display.BaseLauncher
import ui.display.BaseLauncher.DisplayControl

class DisplayAppLauncher(context: Context) : BaseLauncher(context) {
    private val activityManager = ActivityManager.getService()
    private val taskManager = ActivityTaskManager.getService()
    internal val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    /**
     * Maps display id to the package shown there. updateDisplayPackage removes a package's earlier
     * entry before adding the new one, so on that path a package sits on one display.
     */
    internal val displayPackages = hashMapOf<Int, String>()
    /**
     * Maps a non-zero display id to the package last launched onto it. The entry is removed by the
     * next visible description change on that display, whatever package that change is for.
     */
    internal val pendingPackages = hashMapOf<Int, String>()

    private inner class TaskListener : TaskStackListener() {
        override fun onTaskCreated(taskId: Int, name: ComponentName?) {
            super.onTaskCreated(taskId, name)
            // Events with no component, or whose task is in no known stack, are dropped.
            name ?: return
            val stackInfo = getStackInfo(taskId) ?: return
            // force the new task to be resizeable
            taskManager.setTaskResizeable(taskId, ActivityInfo.RESIZE_MODE_FORCE_RESIZEABLE)
            (context as Activity).runOnUiThread { applyTaskCreated(taskId, name, stackInfo) }
        }
        private fun applyTaskCreated(taskId: Int, name: ComponentName, stackInfo: ActivityManager.StackInfo) {
            updateDisplayPackage(taskId, name, stackInfo.displayId)
        }
        override fun onTaskDescriptionChanged(task: ActivityManager.RunningTaskInfo?) {
            super.onTaskDescriptionChanged(task)
            task ?: return
            val taskId = task.taskId
            // The component falls back from top to base, original and real activity; if all are
            // null, the event is dropped.
            val name = task.topActivity ?: task.baseActivity ?: task.origActivity ?: task.realActivity ?: return
            val stack = getStackInfo(taskId) ?: return
            if (!stack.visible) return
            (context as Activity).runOnUiThread { applyTaskDescriptionChanged(task, name, stack) }
        }
        private fun applyTaskDescriptionChanged(task: ActivityManager.RunningTaskInfo, name: ComponentName, stack: ActivityManager.StackInfo) {
            // The entry is consumed even when the package differs, so only the first visible
            // change can focus the stack.
            val packageName = pendingPackages.remove(task.displayId) ?: return
            if (packageName == name.packageName)
                taskManager.setFocusedStack(stack.stackId)
        }
        override fun onTaskMovedToFront(task: ActivityManager.RunningTaskInfo?) {
            super.onTaskMovedToFront(task)
            task ?: return
            val name = task.topActivity ?: task.baseActivity ?: task.origActivity ?: task.realActivity ?: return
            (context as Activity).runOnUiThread { applyTaskMovedToFront(task, name) }
        }
        private fun applyTaskMovedToFront(task: ActivityManager.RunningTaskInfo, name: ComponentName) {
            updateDisplayPackage(task.taskId, name, task.displayId)
        }
        override fun onTaskRemovalStarted(task: ActivityManager.RunningTaskInfo?) {
            super.onTaskRemovalStarted(task)
            task ?: return
            val displayId = task.displayId
            // Gives the display to another visible stack, or clears the display when no other
            // stack is on it.
            val stackId = task.stackId
            var processed = false
            // hand the display to the first other visible stack on it, if any
            for (stack in activityManager.allStackInfos) {
                if (stack.displayId != displayId || stack.stackId == stackId) continue
                // Any other stack on the display sets this, even an invisible one. Example:
                // display 3 holds stack 10 (being removed) and an invisible stack 11. Nothing is
                // posted, and display 3 keeps its recorded package.
                processed = true
                if (!stack.visible || stack.topActivity == null) continue
                (context as Activity).runOnUiThread { applyTaskRemoved(stack, displayId) }
                break
            }
            if (!processed) {
                (context as Activity).runOnUiThread { applyStackRemoved(displayId) }
            }
        }
        // topActivity was checked non-null on this same StackInfo before the post.
        private fun applyTaskRemoved(stack: ActivityManager.StackInfo, displayId: Int) {
            // The stack id is passed where a task id is expected, and it reaches showStack.
            updateDisplayPackage(stack.stackId, stack.topActivity!!, displayId)
        }
        private fun applyStackRemoved(displayId: Int) {
            clearDisplay(displayId)
        }
    }
    /**
     * Matches a stack by its own id or by any task id it holds, and returns the first match in
     * allStackInfos order. This is why a stack id passed as a task id still resolves.
     */
    internal fun getStackInfo(taskId: Int): ActivityManager.StackInfo? {
        val stacks = activityManager.allStackInfos
        for (stack in stacks) {
            if (stack.stackId == taskId)
                return stack
            for (task in stack.taskIds) {
                if (task == taskId)
                    return stack
            }
        }
        return null
    }
    /**
     * Takes the first stack whose top activity is in the package, whatever its display or
     * visibility.
     */
    internal fun getStackInfoForPackage(packageName: String): ActivityManager.StackInfo? {
        val stacks = activityManager.allStackInfos
        for (stack in stacks) {
            if (stack.topActivity?.packageName == packageName)
                return stack
        }
        return null
    }
    /**
     * clearDisplay and updateDisplayPackage check this, so callbacks that run after onRelease
     * change nothing.
     */
    private var registered = false
    private val taskListener = TaskListener()
    /**
     * Unregisters even when onRelease already did so, since registered is not checked here.
     */
    protected fun finalize() {
        activityManager.unregisterTaskStackListener(taskListener)
    }
    /**
     * Calling it again while registered does nothing.
     */
    override fun onReset() {
        if (registered)
            return
        activityManager.registerTaskStackListener(taskListener)
        registered = true
    }
    override fun onRelease() {
        if (!registered)
            return
        activityManager.unregisterTaskStackListener(taskListener)
        registered = false
    }
    /**
     * The display's package entry is dropped before the base class removes the view; an unknown id
     * does nothing.
     */
    override fun removeAppView(id: Int) {
        val view = getAppViewById(id) ?: return
        displayPackages.remove(view.displayId)
        super.removeAppView(id)
    }
    /**
     * Linear scan that returns the first display found in HashMap order.
     */
    internal fun findDisplayForPackage(packageName: String): Int? {
        for (item in displayPackages.entries) {
            if (item.value == packageName)
                return item.key
        }
        return null
    }
    internal fun removeDisplayForPackage(packageName: String) {
        val displayId = findDisplayForPackage(packageName) ?: return
        displayPackages.remove(displayId)
    }
    internal fun clearDisplay(displayId: Int) {
        if (!registered)
            return
        val view = getAppViewByDisplayId(displayId) ?: return
        displayPackages.remove(displayId)
        view.currentPackageName = null
        // An empty package name with false tells listeners the view now shows nothing.
        notifyPackageEvent(view.viewId, "", false)
    }
    override fun onAppProgress(id: Int, packageName: String, scalingFactor: Double) {
        val view = getAppViewById(id) ?: return
        // The scaling factor is captured here and applied just before the launch that bindPackage
        // triggers.
        view.bindPackage(packageName) { viewId, targetDisplayId, targetPackage -> startAppOnView(view, viewId, targetDisplayId, targetPackage, scalingFactor) }
    }
    override fun onAppStarted(displayId: Int, packageName: String) {
        try {
            val view = getAppViewByDisplayId(displayId)
            // With no view on the display, -1 is passed as the view id. Failures are rethrown with
            // the display, the package and the original message.
            startAppOnDisplay(view?.viewId ?: -1, displayId, packageName)
        }
        catch (ex: Exception) {
            throw RuntimeException("startAppOnDisplay ${displayId} ${packageName}: $ex")
        }
    }
    /**
     * A package counts as supported only when its top stack is visible on a display that has an
     * app view.
     */
    override fun isPackageSupported(packageName: String): Boolean {
        val stack = getStackInfoForPackage(packageName) ?: return false
        if (!stack.visible)
            return false
        return getAppViewByDisplayId(stack.displayId) != null
    }

    private fun updateDisplayPackage(taskId: Int, name: ComponentName, displayId: Int) {
        if (!registered)
            return

        val view = getAppViewByDisplayId(displayId) ?: return
        // Repeated events for the package already on this display cause no further show or
        // notification.
        if (displayPackages[displayId] == name.packageName)
            return

            // Moves the package off any other display first. Example: p is recorded on display 2
            // and a task of p comes to front on display 5, so entry 2 is removed and 5 maps to p.
            removeDisplayForPackage(name.packageName)
        displayPackages[displayId] = name.packageName
        (view as? DisplayControl)?.showStack(taskId)
        view.currentPackageName = name.packageName
        notifyPackageEvent(view.viewId, name.packageName, true)
    }

    private fun startAppOnDisplay(viewId: Int, displayId: Int, packageName: String) {
        if (displayId == INVALID_DISPLAY)
            throw IllegalStateException("start app on invalid display")
        if (packageName.trim().isEmpty())
            throw IllegalStateException("packageName is empty")

        // A launch on display 0 drops the package's recorded display and adds no pending entry.
        if (displayId == 0)
            removeDisplayForPackage(packageName)
        val stack = getStackInfoForPackage(packageName)
        // If the package's stack is already on the target display, no launch happens. The stack is
        // focused only when it is not visible, then shown in the view.
        if (stack != null && stack.displayId == displayId) {
            if (!stack.visible)
                taskManager.setFocusedStack(stack.stackId)
            val view = getAppViewByDisplayId(displayId) ?: return
            (view as? DisplayControl)?.showStack(stack.stackId)
            return
        }
        if (displayId != 0)
            pendingPackages[displayId] = packageName
        // With no launcher activity, nothing is sent, but a pending entry set just above stays.
        val intent = createLaunchIntent(packageName) ?: return
        LaunchIntentConfigurer().applyLaunchFlags(intent)
        val options = ActivityOptions.makeBasic().apply {
            setLaunchDisplayId(displayId)
            setLaunchWindowingMode(WINDOWING_MODE_FULLSCREEN)
        }
        // The options carry the target display and fullscreen mode to the started activity.
        sendLaunchIntent(intent, options)
    }

    private fun sendLaunchIntent(intent: Intent, options: ActivityOptions) {
        // Request code 0 with FLAG_UPDATE_CURRENT means matching intents share one PendingIntent,
        // whose extras are replaced by each call.
        val pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        try {
            pi.send(null, 0, null, null, null, null, options.toBundle())
        } catch (e: PendingIntent.CanceledException) {
            throw RuntimeException(e)
        }
    }
    private fun createLaunchIntent(packageName: String) : Intent? {
        val activities = launcherApps.getActivityList(packageName, context.user)
        if (activities.isNullOrEmpty())
            return null
        // The first activity in the launcher list is the one launched.
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(activities[0].componentName)
    }
    private fun startAppOnView(displayView: AppView, viewId: Int, displayId: Int, packageName: String, scalingFactor: Double) {
        // The scaling factor is set before the launch, so it stays set even when the launch
        // throws.
        displayView.setScalingFactor(scalingFactor)
        try {
            startAppOnDisplay(viewId, displayId, packageName)
        }
        catch (ex: Exception) {
            throw RuntimeException("startAppOnView ${viewId} ${displayId} ${packageName}: $ex")
        }
    }
}
