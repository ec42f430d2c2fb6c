/*
 * Configures windows that this listener is told about. A created window becomes a trusted,
 * non-touch-modal, split-touch, hardware-accelerated overlay, drawn edge to edge with the system
 * bars hidden. The controller also ties a ProcessWatcher to the window: monitoring starts on
 * attach and stops on detach, and crashes in visible tasks go to crashCallback.
 */
package app.system

import android.content.Context
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import callback.BiCallback
import ui.display.WindowListener

class SecureWindowController(
    private val context: Context,
    crashCallback: BiCallback
) : WindowListener {

    /**
     * One watcher serves every attach and detach, so each pair registers and unregisters the same
     * observer and controller.
     */
    private val watcher = ProcessWatcher(context, crashCallback)

    override fun onWindowDetached(window: Window) {
        watcher.stopMonitoring()
    }

    override fun onWindowResumed(window: Window) {
    }

    override fun onWindowCreated(window: Window) {
        window.addPrivateFlags(WindowManager.LayoutParams.PRIVATE_FLAG_TRUSTED_OVERLAY)
        // Non-touch-modal passes touches outside the window to windows behind it, and split touch
        // lets separate pointers go to different windows.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH)
        // Content is drawn behind the system bars, which stay hidden until a swipe shows them for
        // a short time.
        window.setDecorFitsSystemWindows(false)

        window.insetsController?.apply {
            hide(WindowInsets.Type.systemBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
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
