/*
 * Holds helpers shared by the tests: creating MainActivity under a chosen SDK_INT, reaching the
 * stub Dart messenger, draining the paused main looper, giving SurfaceViews a surface and building
 * ViewRequests.
 */
package com.example.car_launcher

import android.os.Build
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import ui.display.ViewRequest

const val METHODS = "com.example.car_launcher/Methods"

/** Reports SDK_INT as the release given and creates MainActivity as the host would. */
fun createMainActivity(sdk: Int = Build.VERSION_CODES.TIRAMISU): ActivityController<MainActivity> {
    // SDK_INT is set before create so the activity sees the chosen release; it stays set for the
    // rest of the test.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    return Robolectric.buildActivity(MainActivity::class.java).create()
}

val ActivityController<MainActivity>.dart: DartExecutor get() = get().flutterEngine.dartExecutor

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Plays the window system: gives a laid-out SurfaceView's callbacks a surface. */
fun createSurface(view: SurfaceView) {
    // Delegates all of the view's holder except getSurface, which returns a new Surface.
    val holder = object : SurfaceHolder by view.holder { override fun getSurface() = Surface() }
    // Walks a copy of the callback list, so callbacks that register or remove others do not
    // disturb the loop.
    shadowOf(view).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(holder) }
}

/**
 * The defaults, 320 by 200 at scale 1, match the create arguments that createAppView sends.
 */
fun viewRequest(id: Int, width: Double = 320.0, height: Double = 200.0, scale: Double = 1.0) = object : ViewRequest {
    override fun viewId() = id
    override fun width() = width
    override fun height() = height
    override fun scalingFactor() = scale
}
