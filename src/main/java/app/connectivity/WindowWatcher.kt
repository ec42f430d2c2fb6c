package app.connectivity

import appview.WindowListener
import L.I_2
import L.K_2
import L.W_2
import android.content.Context
import android.view.IDisplayWindowRotationController
import android.view.Window
import android.view.WindowManager
import android.view.WindowManagerGlobal
import callbacks.BiCallback

class WindowWatcher(
    val context: Context,
    val crashCallback: BiCallback
) : WindowListener {
    /**
     * Shares the crash callback; its watchers are registered on every resume and removed only on
     * detach.
     */
    private val processWatcher = ProcessWatcher(context, crashCallback)

    init {
        // Installed once, at construction, before any window callback runs.
        val rotationController = RotationControllerStub()
        val windowManager = WindowManagerGlobal.getWindowManagerService()
        windowManager.setDisplayWindowRotationController(rotationController)
    }

    inner class RotationControllerStub : IDisplayWindowRotationController.Stub() {

    }


    /**
     * FLAG_NOT_TOUCH_MODAL lets touches outside the window reach windows behind it.
     * FLAG_SPLIT_TOUCH lets the pointers of one gesture go to different windows.
     */
    override fun onWindowCreated(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH)
        I_2.a(window, false)

        // Configure the window's insets controller
        val edgeToEdgeController =
            W_2(window, window.decorView.findViewById(android.R.id.content))
        edgeToEdgeController.a(K_2.l_2.b())
        edgeToEdgeController.d(2)
    }

    override fun onWindowResumed(window: Window) {
        // Runs on every resume, not only the first.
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
