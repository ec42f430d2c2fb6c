package app.system

import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager
import callback.BiCallback
import ui.display.WindowListener
import insets.EdgeToEdgeController
import insets.InsetsConfig
import insets.WindowAppearance

/**
 * Installs window flags and edge-to-edge layout on creation, and ties the process watcher's
 * registration to window attach and detach.
 */
class SecureWindowController(
    private val context: Context,
    crashCallback: BiCallback
) : WindowListener {

    companion object

    private val watcher = ProcessWatcher(context, crashCallback)

    override fun onWindowDetached(window: Window) {
        // Paired with startMonitoring in onWindowAttached, so monitoring runs only while the
        // window is attached.
        watcher.stopMonitoring()
    }

    override fun onWindowResumed(window: Window) {
    }

    override fun onWindowCreated(window: Window) {
        window.addPrivateFlags(536870912)
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH)
        // Disabled before hiding the bars, so content can extend into the area the bars occupied.
        WindowAppearance.setDecorFitsSystemWindows(window, false)

        val decor = window.decorView
        val content = decor.findViewById<View>(android.R.id.content)
        EdgeToEdgeController(window, content).apply {
            hide(InsetsConfig.DefaultInsets.systemBars())
            setSystemBarsBehavior(2)
        }
    }

    override fun onWindowAttached(window: Window) {
        watcher.startMonitoring()
    }

    override fun onWindowPaused(window: Window) {
    }

    override fun onWindowFocusChanged(window: Window, hasFocus: Boolean) {
    }

    override fun onWindowDestroyed(window: Window) {
    }
}
