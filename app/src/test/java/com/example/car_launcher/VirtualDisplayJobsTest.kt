/*
 * Exercises the app-view path end to end against SystemHost and RecordingInputManager. vd/views
 * calls create, move, resize, touch and dispose a SurfaceView display. Status events report
 * launched or crashed apps, and activity-manager callbacks drive the crash and ANR watchers. Each
 * test starts with SystemHost cleared and plays the system's part through the recorded controller,
 * observer and task listeners. It then compares layouts, injected events, display metrics and
 * window flags with the expected values.
 */
package com.example.car_launcher

import android.app.ActivityManager
import android.app.ActivityManager.RunningTaskInfo
import android.app.ActivityTaskManager.RootTaskInfo
import android.content.ComponentName
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import app.appview.ImmersiveWindowHandler
import app.connectivity.ProcessWatcher
import app.connectivity.VirtualDisplayView
import app.system.AppViewFactory
import app.system.SecureWindowController
import com.example.car_launcher.SystemHost.Companion.controller
import io.flutter.embedding.engine.dart.DartExecutor
import mirror.display.VirtualDisplayPlugin
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import ui.display.AppView
import ui.display.BaseLauncher

private const val VIEWS = "vd/views"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemHost::class, RecordingInputManager::class])
class VirtualDisplayJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val maps = ComponentName("com.maps", "Main")

    @Before
    fun clear() = SystemHost.clear()

    /**
     * Gives the margins and the size, in pixels.
     */
    private fun layout(view: SurfaceView) = (view.layoutParams as FrameLayout.LayoutParams).run { listOf(leftMargin, topMargin, width, height) }
    /**
     * Looks up the display by the AppView's displayId; the lookup gives null once the display is
     * gone.
     */
    private fun display(view: SurfaceView) = app.getSystemService(DisplayManager::class.java).getDisplay((view as AppView).displayId)
    /**
     * Tells the latest task listener that maps came to the front on the given display.
     */
    private fun toFront(displayId: Int) = SystemHost.taskListeners.last().onTaskMovedToFront(RunningTaskInfo().also { it.displayId = displayId; it.topActivity = maps })
    /**
     * Status for view 7, in which crashed is always the opposite of appStarted.
     */
    private fun status(started: Boolean) = mapOf("viewId" to 7, "packageName" to "com.maps", "appStarted" to started, "crashed" to !started)
    private fun overlay(surface: SurfaceView) = // transparent, media overlay
        assertEquals(listOf(PixelFormat.TRANSPARENT, -1), listOf(shadowOf(surface).fakeSurfaceHolder.requestedFormat, ReflectionHelpers.getField(surface, "mRequestedSubLayer")))

    @Test
    @Config(qualifiers = "xhdpi")
    fun platformViewsOverVdViews() {
        val activity = createMainActivity()
        val dart = activity.dart
        val view = activity.createAppView()
        // At xhdpi, density 2, the 320 by 200 request becomes 640 by 400 pixels.
        assertEquals(listOf(0, 0, 640, 400), layout(view))
        val displayId = display(view).displayId
        dart.invokeMethod(VIEWS, "offset", mapOf("id" to 7, "top" to 3.0, "left" to 5.25))
        val size = mapOf("id" to 7, "width" to 100.25, "height" to 50.0)
        // Resize answers with the new size, without the id.
        assertEquals(size - "id", dart.invokeMethod(VIEWS, "resize", size).value)
        // At density 2, left 5.25 becomes 10.5 and is placed at 10, and top 3 becomes 6. Width
        // 100.25 becomes 200.5 and is laid out as 201, and height becomes 100.
        assertEquals(listOf(10, 6, 201, 100), layout(view))
        dart.invokeMethod(VIEWS, "touch", listOf(7, 1, 2, 0, 1, listOf(listOf(0, 1)),
            listOf(listOf(0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 30.0, 40.0)), 0, 0, 1.0, 1.0, 0, 0, 4098, 0, 0))
        (SystemHost.injected.single() as MotionEvent).run { assertEquals(listOf(0f, 60f, 80f), listOf(action.toFloat(), x, y)) }
        // fling is not a vd/views method.
        assertTrue(dart.invokeMethod(VIEWS, "fling").notImplemented)
        dart.invokeMethod(VIEWS, "dispose", mapOf("id" to 7))
        // After dispose, the view has left the layout and its display no longer exists.
        assertNull(view.parent ?: display(view))
        assertEquals("error", dart.invokeMethod(VIEWS, "resize", size).errorCode) // no view 7 now
        // Both of the launcher's lookups lose view 7.
        ReflectionHelpers.getField<BaseLauncher>(activity.get(), "launcher").run { assertNull(getAppViewById(7) ?: getAppViewByDisplayId(displayId)) }
        // The plugin on a bare messenger leaves create without any reply.
        assertFalse(DartExecutor().also { VirtualDisplayPlugin(it) }.invokeMethod(VIEWS, "create").replied) // no host
    }

    @Test
    fun statusOfTheViewsDisplay() {
        val activity = createMainActivity()
        val status = activity.dart.listen("com.example.car_launcher/VirtualDisplayStatus")
        val displayId = display(activity.createAppView()).displayId
        // Bringing maps to the front on the view's display sends appStarted.
        toFront(displayId)
        // The root task puts maps, visible, on the view's display.
        SystemHost.rootTasks += RootTaskInfo().also { it.topActivity = maps; it.displayId = displayId; it.visible = true }
        Thread { controller!!.appCrashed("com.maps", 2, "", "", 0, "") }.run { start(); join() } // a binder thread
        // The crash is reported off the main thread, so its status waits for the main looper.
        assertEquals(listOf(status(true)), status)
        idleMain()
        assertEquals(listOf(status(true), status(false)), status)
    }

    @Test
    fun launchingAppsOnDisplays() {
        val activity = createMainActivity()
        val view = activity.createAppView()
        // Calls a Methods method that must throw, and returns the exception's message.
        fun error(method: String, id: Int, name: String) = assertThrows(RuntimeException::class.java) {
            activity.dart.invokeMethod(METHODS, method, mapOf("id" to id, "packageName" to name, "progress" to 0.33)) }.message!!
        // A blank package name counts as empty.
        assertTrue(error("onAppProgress", 7, " ").endsWith("packageName is empty"))
        // The surface changes to 321 by 201 pixels.
        shadowOf(view).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, 321, 201)
        assertEquals(52, DisplayMetrics().also { display(view).getMetrics(it) }.densityDpi) // 160 * 0.33 rounded down
        // Display id -1 is rejected.
        assertTrue(error("onAppStarted", -1, "com.maps").endsWith("invalid display"))
    }

    @Test
    fun crashAndAnrWatching() {
        val window = createMainActivity().get().window
        // The three watchers each register with SystemHost. Each iteration overwrites the
        // controller and observer, then empties running for the next round.
        for (start in listOf({ ImmersiveWindowHandler(app) { _, _ -> }.onWindowResumed(window) },
            { ProcessWatcher(app) { _, _ -> }.registerWatchers() }, { SecureWindowController(app) { _, _ -> }.onWindowAttached(window) })) {
            start()
            // Each call returns the controller's answer to an ANR of process 42.
            fun anr() = controller!!.appNotResponding("a", 42, "")
            val observer = SystemHost.observer!!
            SystemHost.running += ActivityManager.RunningAppProcessInfo("a", 42, null)
            // A foreground change keeps a recent ANR while its process runs, and drops it once the process is gone.
            assertEquals(listOf(1, 1, 0, 1, 0, 1, 1), listOf(anr(), observer.onProcessDied(42, 0).let { anr() }, anr(),
                anr(), observer.onForegroundActivitiesChanged(1, 0, true).let { anr() },
                anr(), SystemHost.running.clear().let { observer.onForegroundActivitiesChanged(1, 0, true) }.let { anr() }))
        }
    }

    @Test
    fun windowSetupAndCrashWatching() {
        val activity = createMainActivity()
        val window = activity.get().window
        // NOT_TOUCH_MODAL, HARDWARE_ACCELERATED, SPLIT_TOUCH; private flag; edge-to-edge
        assertEquals(listOf(0x1800020, 0x20000000, false), window.run { listOf(attributes.flags and 0x1800020, attributes.privateFlags and 0x20000000, decorFitsSystemWindows()) })
        // The controller is not set at resume; it is set only once the activity is visible.
        assertNull(activity.start().resume().let { controller })
        assertNotNull(activity.visible().let { controller })
        // Expects bar behavior 2, with the system bars missing from the requested visible types.
        window.insetsController!!.run { assertEquals(listOf(2, 0), listOf(systemBarsBehavior, requestedVisibleTypes and WindowInsets.Type.systemBars())) }
        // Destroying the activity unsets the controller.
        assertNull(activity.pause().stop().destroy().let { controller })
    }

    @Test
    fun surfaceCallbackMakesAMediaOverlay() {
        overlay(createMainActivity().get().flutterEngine.surfaceView)
    }

    @Test
    fun androidTenClassesThroughTheStart() {
        // Creates the activity at SDK 29, Android 10.
        val activity = createMainActivity(29)
        val status = activity.dart.listen("com.example.car_launcher/VirtualDisplayStatus")
        overlay(activity.get().flutterEngine.surfaceView)
        // No controller is set before the activity is visible.
        assertNull(controller)
        activity.start().resume().visible()
        activity.dart.invokeMethod(VIEWS, "create", mapOf("id" to 7, "viewType" to "app", "width" to 320.0, "height" to 200.0, "direction" to 0, "scale" to 1.0))
        // On Android 10, create makes a VirtualDisplayView.
        assertTrue(activity.get().findViewById<ViewGroup>(android.R.id.content).run { getChildAt(childCount - 1) } is VirtualDisplayView)
        // r's view makes its display with Android 10 and 11 members, which Android 15 lacks: the launcher takes t's view here.
        val view = AppViewFactory(app).create(viewRequest(7)).also { (it as View).layout(0, 0, 320, 200); createSurface(it as SurfaceView) }
        // The view is added straight to the launcher under id 7.
        ReflectionHelpers.getField<BaseLauncher>(activity.get(), "launcher").addAppView(7, view)
        // Bringing maps to the front on that display gives a started status.
        toFront(view.displayId)
        assertEquals(listOf(status(true)), status)
        assertNotNull(controller)
        val decor = activity.get().window.decorView.apply { systemUiVisibility = 0 }
        // With the decor's flags reset to 0, regaining focus sets them back to 5894.
        assertEquals(5894, activity.windowFocusChanged(true).let { decor.systemUiVisibility })
        // Stopping already unsets the controller, without destroy.
        assertNull(activity.pause().stop().let { controller })
    }
}
