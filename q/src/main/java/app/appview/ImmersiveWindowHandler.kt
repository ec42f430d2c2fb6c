package app.appview

import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager
import callback.BiCallback
import ui.display.WindowListener

// IMMERSIVE_STICKY | LAYOUT_FULLSCREEN | LAYOUT_HIDE_NAVIGATION | LAYOUT_STABLE | FULLSCREEN | HIDE_NAVIGATION
private const val IMMERSIVE_FLAGS = 5894

/** Handles the immersive display and crash detection, restoring the system UI automatically
 * through a UI visibility listener on the decor view. */
class ImmersiveWindowHandler(
    private val context: Context,
    private val crashCallback: BiCallback
) : WindowListener {
    private val crashMonitor = CrashMonitor(context, crashCallback)

    /** Adds the window flags, switches to immersive mode and restores that mode
     *  as soon as the status bar shows again. */
    override fun onWindowCreated(window: Window) {
        window.apply {
            // NOT_TOUCH_MODAL lets touches outside this window reach windows behind it;
            // SPLIT_TOUCH lets separate pointers go to different windows.
            addFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
                    WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
            )
            // 5894 = 0x1000 + 0x400 + 0x200 + 0x100 + 0x4 + 0x2, the six flags listed above.
            decorView.systemUiVisibility = IMMERSIVE_FLAGS
            decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                restoreImmersiveUi(window.decorView, visibility)
            }
        }
    }

    override fun onWindowResumed(window: Window) {
        // Monitoring runs from resume until stop, so it stays active while the window is paused.
        crashMonitor.startMonitoring()
    }

    override fun onWindowFocusChanged(window: Window, hasFocus: Boolean) {
        // hasFocus is ignored; the flags are reapplied on gaining and on losing focus.
        window.decorView.systemUiVisibility = IMMERSIVE_FLAGS
    }

    override fun onWindowFocused(window: Window) {
        window.decorView.systemUiVisibility = IMMERSIVE_FLAGS
    }

    override fun onWindowStopped(window: Window) {
        crashMonitor.stopMonitoring()
    }

    override fun onWindowDestroyed(window: Window) {}
    
    override fun onWindowPaused(window: Window) {}

    private fun restoreImmersiveUi(decorView: View, visibility: Int) {
        // A cleared FULLSCREEN bit means the status bar is showing; checking first avoids
        // reapplying when already immersive.
        if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
            decorView.systemUiVisibility = IMMERSIVE_FLAGS
        }
    }
}
