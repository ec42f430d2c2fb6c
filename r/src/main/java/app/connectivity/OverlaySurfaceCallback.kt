/*
 * Makes the SurfaceView transparent and layers it above other surfaces as a media overlay, and
 * ignores every surface lifecycle event.
 */
package app.connectivity

import ui.display.SurfaceCallback
import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView

class OverlaySurfaceCallback(outputView: SurfaceView) : SurfaceCallback(outputView) {
    init {
        outputView.holder.setFormat(PixelFormat.TRANSPARENT)
        outputView.setZOrderMediaOverlay(true)
    }

    override fun onSurfaceCreated(holder: SurfaceHolder) {

    }

    override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun onSurfaceDestroyed(holder: SurfaceHolder) {

    }
}
