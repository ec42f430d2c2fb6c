/*
 * The activity forwards each lifecycle step to one listener chosen by release; onWindowFocused
 * follows onWindowFocusChanged only when focus is gained, and onWindowDestroyed comes before the
 * activity tears down anything else.
 */
package ui.display

import android.view.Window

/** Told of the activity window's lifecycle; every callback is optional. */
interface WindowListener {
    fun onWindowCreated(window: Window) {}
    fun onWindowResumed(window: Window) {}
    fun onWindowPaused(window: Window) {}
    fun onWindowStopped(window: Window) {}
    fun onWindowDestroyed(window: Window) {}
    fun onWindowFocusChanged(window: Window, hasFocus: Boolean) {}
    fun onWindowFocused(window: Window) {}
    fun onWindowAttached(window: Window) {}
    fun onWindowDetached(window: Window) {}
}
