/*
 * Checks the display task launcher through a Robolectric MainActivity and an AppView created over
 * the method channel. SystemHost supplies the root tasks and collects the task listeners that get
 * registered. Launching must start the package's launcher activity on the view's display, and task
 * events must become VirtualDisplayStatus events. isPackageSupported must depend on a root task's
 * display and visibility. SystemHost's lists are cleared before every test.
 */
package app.system

import android.app.ActivityManager.RunningTaskInfo
import android.app.ActivityOptions
import android.app.ActivityTaskManager.RootTaskInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent.*
import android.content.pm.ActivityInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.os.Process
import com.example.car_launcher.METHODS
import com.example.car_launcher.RecordingInputManager
import com.example.car_launcher.SystemHost
import com.example.car_launcher.createAppView
import com.example.car_launcher.createMainActivity
import com.example.car_launcher.dart
import com.example.car_launcher.idleMain
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import ui.display.AppView

/** t's launcher through the start at SDK_INT 33, on the root tasks that the activity manager host gives. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemHost::class, RecordingInputManager::class])
class DisplayTaskLauncherTest {
    private val app = RuntimeEnvironment.getApplication()
    private val maps = ComponentName("com.maps", "Main")
    private val music = ComponentName("com.music", "Main")

    @Before
    fun clear() = SystemHost.clear()

    /**
     * A root task's single child task id is its own id plus 100, so task 105 is the child of root
     * 5.
     */
    private fun rootTask(id: Int, top: ComponentName, displayId: Int, visible: Boolean = true) = RootTaskInfo().also {
        it.taskId = id; it.childTaskIds = intArrayOf(id + 100); it.topActivity = top; it.displayId = displayId; it.visible = visible
    }

    private fun task(id: Int, top: ComponentName, displayId: Int) = RunningTaskInfo().also { it.taskId = id; it.topActivity = top; it.displayId = displayId }

    /**
     * Status events always carry view id 7 and crashed as false.
     */
    private fun status(packageName: String, started: Boolean) = mapOf("viewId" to 7, "packageName" to packageName, "appStarted" to started, "crashed" to false)

    @Test
    fun onAppStartedLaunchesThePackageOnTheDisplay() {
        val activity = createMainActivity()
        val displayId = (activity.createAppView() as AppView).displayId
        val info = ActivityInfo().apply { packageName = "com.maps"; name = "Main"; applicationInfo = app.applicationInfo }
        // Registers com.maps/Main as a launcher activity for the current user, so onAppStarted can
        // resolve the package to a component.
        shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            from(Context::class.java, app), from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(info, null, Process.myUserHandle()))))
        assertEquals(null, activity.dart.invokeMethod(METHODS, "onAppStarted", mapOf("id" to displayId, "packageName" to "com.maps")).value)
        val started = shadowOf(activity.get()).nextStartedActivityForResult
        // The started intent carries the four launch flags, and its ActivityOptions aim it at the
        // view's display.
        assertEquals(listOf(maps, FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or FLAG_ACTIVITY_NO_ANIMATION or FLAG_ACTIVITY_REORDER_TO_FRONT, displayId),
            listOf(started.intent.component, started.intent.flags, ActivityOptions.fromBundle(started.options).launchDisplayId))
    }

    @Test
    fun taskListenerFollowsTheRootTasksOfTheViewsDisplay() {
        val activity = createMainActivity()
        val status = activity.dart.listen("com.example.car_launcher/VirtualDisplayStatus")
        val displayId = (activity.createAppView() as AppView).displayId
        // Creating the view registers exactly one task listener.
        val listener = SystemHost.taskListeners.single()
        SystemHost.rootTasks += rootTask(5, maps, displayId)
        // Creating child task 105 of root 5 reports com.maps as started. Removing task 105 then
        // reports an empty package, not started.
        listener.onTaskCreated(105, maps)
        listener.onTaskRemovalStarted(task(105, maps, displayId))
        idleMain()
        // Root 5 moving to front reports com.maps again. Removing root 5 while root 6 is listed on
        // the same display reports com.music.
        listener.onTaskMovedToFront(task(5, maps, displayId))
        SystemHost.rootTasks += rootTask(6, music, displayId)
        listener.onTaskRemovalStarted(task(5, maps, displayId))
        idleMain()
        assertEquals(listOf(status("com.maps", true), status("", false), status("com.maps", true), status("com.music", true)), status)
    }

    @Test
    fun isPackageSupportedForAVisibleRootTaskOnAView() {
        val activity = createMainActivity()
        val displayId = (activity.createAppView() as AppView).displayId
        // Only com.maps is supported. com.music's root task is hidden, com.radio's is on another
        // display, and com.none has no root task.
        SystemHost.rootTasks.addAll(listOf(rootTask(5, maps, displayId), rootTask(6, music, displayId, visible = false),
            rootTask(8, ComponentName("com.radio", "Main"), displayId + 1)))
        assertEquals(listOf(true, false, false, false), listOf("com.maps", "com.music", "com.radio", "com.none").map {
            activity.dart.invokeMethod(METHODS, "isPackageSupported", mapOf("packageName" to it)).value })
    }
}
