/*
 * Sets up host windows and reacts to their lifecycle through WindowListener. Construction installs
 * a rotation controller on the window manager service and creates a ProcessWatcher from the same
 * context and crash callback. Each created window gets touch, hardware acceleration and
 * split-touch flags and stops fitting system windows. Its system bars are hidden and can be shown
 * briefly by a swipe. The ProcessWatcher's watchers are registered on resume and unregistered on
 * detach, and the other lifecycle calls do nothing.
 */
package app.connectivity

import ui.display.WindowListener
import android.content.Context
import android.view.IDisplayWindowRotationCallback
import android.view.IDisplayWindowRotationController
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.WindowManagerGlobal
import callback.BiCallback

class WindowWatcher(
    val context: Context,
    val crashCallback: BiCallback
) : WindowListener {
    private val processWatcher = ProcessWatcher(context, crashCallback)

    init {
        val rotationController = RotationControllerStub()
        val windowManager = WindowManagerGlobal.getWindowManagerService()
        windowManager.setDisplayWindowRotationController(rotationController)
    }

    inner class RotationControllerStub : IDisplayWindowRotationController.Stub() {
        override fun onRotateDisplay(displayId: Int, fromRotation: Int, toRotation: Int, callback: IDisplayWindowRotationCallback?) {
            // Every rotation request continues straight to the requested rotation with nothing
            // passed alongside; a null callback means the request is ignored.
            callback?.continueRotateDisplay(toRotation, null)
        }
    }


    override fun onWindowCreated(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH)
        window.setDecorFitsSystemWindows(false)

        // Configure the window's insets controller
        val insetsController = window.insetsController ?: return
        insetsController.hide(WindowInsets.Type.systemBars())
        insetsController.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowResumed(window: Window) {
        // Registration repeats on every resume and is undone on detach, not on pause.
        processWatcher.registerWatchers()
    }

    override fun onWindowDestroyed(window: Window) {
    }

    override fun onWindowPaused(window: Window) {
        //Unused
    }

    override fun onWindowDetached(window: Window) {
        processWatcher.unregisterWatchers()
    }

    override fun onWindowStopped(window: Window) {
        // Unused
    }

    override fun onWindowFocusChanged(window: Window, hasFocus: Boolean) {
        // Unused
    }

}
