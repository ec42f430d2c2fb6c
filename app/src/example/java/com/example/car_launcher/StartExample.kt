/*
 * Channel listeners are attached right after create() and before start(), so events from the later
 * lifecycle steps can reach them. Then Methods calls run in a fixed order, a platform view is
 * created, its surface is supplied by hand, and the view is resized and disposed. Teardown at the
 * end runs onDestroy, and the lifecycle list is printed a second time to show the later events.
 */
package com.example.car_launcher

import android.os.Build
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * The README's start: runs MainActivity under Robolectric on a device that reports Android 13, and
 * plays the Dart side through the stand-in messenger. This is the only code outside the tests that
 * plays the Dart side; it prints what the program answers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemHost::class]) // the activity manager's service, which Robolectric does not host
class StartExample {
    @Test
    fun start() {
        // Must come before the activity is built: configureFlutterEngine picks every
        // release-specific class by SDK_INT and throws for any release it does not list.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
        // create() runs configureFlutterEngine, so the engine's executor and all channels exist
        // from here on.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val dart = controller.get().flutterEngine.dartExecutor
        val lifecycle = dart.listen("com.example.car_launcher/ActivityLifecycle")
        val connectivity = dart.listen("com.example.car_launcher/Connectivity")
        val status = dart.listen("com.example.car_launcher/VirtualDisplayStatus")
        // Start, resume, visibility and focus gain each reach the lifecycle handler and the window
        // listener.
        controller.start().resume().visible().windowFocusChanged(true)

        val methods = "com.example.car_launcher/Methods"
        println("lifecycle events: $lifecycle")
        println("connectivity: $connectivity")
        println("getAllApps: ${dart.invokeMethod(methods, "getAllApps")}")
        // set24Hour returns Unit, which the dispatcher sends as null; is24Hour then reads the new
        // value back.
        println("set24Hour(true): ${dart.invokeMethod(methods, "set24Hour", mapOf("value" to true))}")
        println("is24Hour: ${dart.invokeMethod(methods, "is24Hour")}")
        println("isWifiChangeAllowed: ${dart.invokeMethod(methods, "isWifiChangeAllowed")}")
        println("isDefaultLauncher: ${dart.invokeMethod(methods, "isDefaultLauncher")}")
        // An unknown name falls to the dispatcher's else branch and is answered with
        // notImplemented.
        println("noSuchMethod: ${dart.invokeMethod(methods, "noSuchMethod")}")

        // Width and height here are logical; the host multiplies them by the screen density before
        // asking the factory for the view.
        val created = dart.invokeMethod("vd/views", "create", mapOf(
            "id" to 7, "viewType" to "app", "width" to 320.0, "height" to 200.0,
            "direction" to 0, "scale" to 1.0
        ))
        // Runs the work posted during creation before the view is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // The window system would create the view's surface: here the example does.
        val view = controller.get().findViewById<android.view.ViewGroup>(android.R.id.content)
            .let { content -> (0 until content.childCount).map { content.getChildAt(it) } }
            .filterIsInstance<SurfaceView>().last()
        // Delegates every member to the view's own holder except getSurface, which returns a new
        // Surface.
        val surface = object : SurfaceHolder by view.holder { override fun getSurface() = Surface() }
        // The host answers create only from the view's onReady callback, so the created result is
        // printed after these surface callbacks and another idle.
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface) }
        shadowOf(Looper.getMainLooper()).idle()
        println("create view 7: $created")
        // The map carries the view's display id under "id"; onAppStarted passes that to the
        // launcher, while the onAppProgress call below replaces "id" with view id 7, since map
        // plus overwrites equal keys.
        val app = mapOf("packageName" to "com.maps", "id" to (view as ui.display.AppView).displayId)
        println("isPackageSupported(com.maps): ${dart.invokeMethod(methods, "isPackageSupported", app)}")
        println("onAppStarted(view 7's display, com.maps): ${dart.invokeMethod(methods, "onAppStarted", app)}")
        println("onAppProgress(view 7, com.maps, 0.5): ${dart.invokeMethod(methods, "onAppProgress", app + mapOf("id" to 7, "progress" to 0.5))}")
        // The answer is the new logical size, 400 by 240, while the view itself is set to those
        // values times the density.
        println("resize view 7: ${dart.invokeMethod("vd/views", "resize", mapOf("id" to 7, "width" to 400.0, "height" to 240.0))}")
        // Dispose takes view 7 out of the launcher before releasing it and removing it from the
        // layout.
        println("dispose view 7: ${dart.invokeMethod("vd/views", "dispose", mapOf("id" to 7))}")
        println("display status: $status")
        // Destroy runs onDestroy, which stops the monitors, receivers and listeners started during
        // engine setup.
        controller.pause().stop().destroy()
        println("lifecycle events: $lifecycle")
    }
}
