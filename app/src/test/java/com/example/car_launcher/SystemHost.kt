/*
 * Stands in for the platform's activity manager service and for input injection.
 * ActivityManager.getService returns a proxy that keeps the controller, the process observer and
 * the task listeners the app registers. The proxy serves root tasks and running processes from
 * lists the tests fill, and injected input events collect in a list. createAppView makes the
 * Flutter create call for view 7 and completes it by giving the view a surface.
 */
package com.example.car_launcher

import android.app.ActivityManager
import android.app.IActivityController
import android.app.IActivityManager
import android.app.IProcessObserver
import android.app.ITaskStackListener
import android.content.pm.UserInfo
import android.hardware.input.InputManager
import android.view.InputEvent
import android.view.SurfaceView
import android.view.ViewGroup
import java.lang.reflect.Proxy
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputManager

/** Robolectric's IActivityManager answers nothing: this one keeps what is registered. */
@Implements(ActivityManager::class)
class SystemHost {
    companion object {
        var controller: IActivityController? = null
        var observer: IProcessObserver? = null
        val taskListeners = ArrayList<ITaskStackListener>()
        val rootTasks = ArrayList<Any>()
        val running = ArrayList<ActivityManager.RunningAppProcessInfo>()
        val injected = ArrayList<InputEvent>()
        /**
         * Any method not named below falls through to the default answer after the when.
         */
        private val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IActivityManager::class.java)) { _, method, args ->
            when (method.name) {
                "setActivityController" -> controller = args[0] as IActivityController?
                "registerProcessObserver" -> observer = args[0] as IProcessObserver
                "registerTaskStackListener" -> taskListeners += args[0] as ITaskStackListener
                "getAllRootTaskInfos" -> return@newProxyInstance rootTasks
                "getRunningAppProcesses" -> return@newProxyInstance running
                "getCurrentUser" -> return@newProxyInstance UserInfo()
            }
            // Answers false for boolean methods and null for all others, registrations included.
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as IActivityManager

        @JvmStatic @Implementation fun getService(): IActivityManager = service

        /**
         * observer and running are not reset here; tests that use them set them first.
         */
        fun clear() { controller = null; taskListeners.clear(); rootTasks.clear(); injected.clear() }
    }
}

/** Keeps injected input events, which Robolectric drops. */
@Implements(InputManager::class)
class RecordingInputManager : ShadowInputManager() {
    @Implementation
    override fun injectInputEvent(event: InputEvent, mode: Int) = SystemHost.injected.add(event)
}

/** Creates view 7, which answers once the test gives it a surface. */
fun ActivityController<MainActivity>.createAppView(): SurfaceView {
    // The activity is made visible before the create call, which is then sent as the Dart side
    // would send it.
    start().resume().visible()
    val reply = dart.invokeMethod("vd/views", "create", mapOf("id" to 7, "viewType" to "app",
        "width" to 320.0, "height" to 200.0, "direction" to 0, "scale" to 1.0))
    idleMain()
    // The new view is the last child of the content frame.
    val view = get().findViewById<ViewGroup>(android.R.id.content).run { getChildAt(childCount - 1) as SurfaceView }
    // The reply is held back until the surface exists: none comes before createSurface, and the
    // view id comes after.
    check(!reply.replied)
    createSurface(view)
    check(reply.value == 7)
    return view
}
