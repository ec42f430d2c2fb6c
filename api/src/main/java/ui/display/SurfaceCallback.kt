/*
 * Forwards surface creation, size changes and destruction from the SurfaceView's holder to three
 * abstract hooks that subclasses implement. The constructor registers one private
 * SurfaceHolder.Callback, and that callback also tracks whether the surface currently exists.
 */
package ui.display

import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Relays the events of the SurfaceView's SurfaceHolder to the abstract methods,
 * and removes the callback on finalization.
 */
abstract class SurfaceCallback(val surfaceView: SurfaceView) {

    private var surfaceReady = false

    private val callback = object : SurfaceHolder.Callback {

        override fun surfaceCreated(holder: SurfaceHolder) {
            surfaceReady = true
            onSurfaceCreated(holder)
        }

        override fun surfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width:  Int,
            height: Int
        ) {
            onSurfaceChanged(holder, format, width, height)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            surfaceReady = false
            onSurfaceDestroyed(holder)
        }
    }

    /**
     * Registration happens in the base constructor, so every subclass instance is hooked up before
     * its own initializers run.
     */
    init {
        surfaceView.holder.addCallback(callback)
    }

    abstract fun onSurfaceCreated(holder: SurfaceHolder)
    abstract fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int)
    abstract fun onSurfaceDestroyed(holder: SurfaceHolder)

    /**
     * The same callback object that was added is passed here, because the holder removes callbacks
     * by reference.
     */
    fun finalize() {
        surfaceView.holder.removeCallback(callback)
    }
}
