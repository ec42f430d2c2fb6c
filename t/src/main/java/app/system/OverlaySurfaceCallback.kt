/*
 * Sets up a SurfaceView as a transparent surface layered above the window's regular media surface,
 * all in the init block, and ignores every surface lifecycle event.
 */
package app.system

import ui.display.SurfaceCallback
import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView

class OverlaySurfaceCallback(view: SurfaceView) : SurfaceCallback(view) {

    init {
        view.holder.setFormat(PixelFormat.TRANSPARENT)
        view.setZOrderMediaOverlay(true)
    }

    override fun onSurfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // nop
    }

    override fun onSurfaceCreated(surfaceHolder: SurfaceHolder) {
        // nop
    }

    override fun onSurfaceDestroyed(surfaceHolder: SurfaceHolder) {
        // nop
    }
}
