package app.appview

import core.SurfaceCallback

import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView

class TransparentSurfaceCallback(view: SurfaceView) : SurfaceCallback(view) {
    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }

    /**
     * A transparent format and media-overlay Z-order let this surface show over another surface
     * view, while still sitting below the window.
     */
    init {
        view.holder.setFormat(PixelFormat.TRANSPARENT)
        view.setZOrderMediaOverlay(true)
    }
}
