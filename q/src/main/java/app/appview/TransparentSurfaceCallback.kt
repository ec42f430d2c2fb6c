/*
 * Makes a SurfaceView's surface transparent and layers it as a media overlay, leaving every
 * surface lifecycle callback empty.
 */
package app.appview

import ui.display.SurfaceCallback

import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView

class TransparentSurfaceCallback(view: SurfaceView) : SurfaceCallback(view) {
    override fun onSurfaceCreated(holder: SurfaceHolder) {

    }

    override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun onSurfaceDestroyed(holder: SurfaceHolder) {

    }

    init {
        view.holder.setFormat(PixelFormat.TRANSPARENT)
        // Android applies this z-order only if it is set before the view's window is attached.
        view.setZOrderMediaOverlay(true)
    }
}
