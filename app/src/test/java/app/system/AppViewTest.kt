/*
 * Checks the layout arithmetic of views from both app-view factories, and AppView's ready
 * callbacks and key injection. SystemHost and RecordingInputManager shadows record what reaches
 * the system, and SystemHost is cleared before the ready test.
 */
package app.system

import android.view.KeyEvent
import android.view.SurfaceView
import android.widget.FrameLayout
import app.connectivity.EmbeddedViewFactory
import com.example.car_launcher.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemHost::class, RecordingInputManager::class])
class AppViewTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun sizesRoundUpOffsetsDownAndAFlipAddsOnePixel() {
        // Views from both factories must follow the same rounding and flip rules.
        for (view in listOf(AppViewFactory(context), EmbeddedViewFactory(context)).map { it.create(viewRequest(7)) }) {
            fun layout() = ((view as SurfaceView).layoutParams as FrameLayout.LayoutParams).run { listOf(leftMargin, topMargin, width, height) }
            view.setPosition(10.6, 20.2)
            view.setSize(100.4, 50.0)
            // Position 10.6, 20.2 floors to 10, 20, and size 100.4 by 50.0 rounds up to 101 by 50.
            assertEquals(listOf(10, 20, 101, 50), layout())
            view.setScalingFactor(0.5)
            view.setScalingFactor(0.5)
            // After two setScalingFactor(0.5) calls, width and height are each one pixel larger:
            // 102 by 51.
            assertEquals(listOf(10, 20, 102, 51), layout())
            view.show()
            // show brings the size back to 101 by 50.
            assertEquals(listOf(10, 20, 101, 50), layout())
        }
    }

    @Test
    fun readyCallbackKeptOnceAndKeysAimedAtTheDisplay() {
        SystemHost.clear()
        val view = AppView(context, viewRequest(7)).apply { layout(0, 0, 320, 200) }
        val ready = ArrayList<Any?>()
        view.onReady { _, _ -> ready += "old" }
        // The second onReady replaces the first, so "old" is never recorded.
        view.onReady { id, _ -> ready += id }
        createSurface(view)
        shadowOf(view).fakeSurfaceHolder.callbacks.single().surfaceDestroyed(view.holder)
        // Destroying and recreating the surface fires no second ready event, so id 7 is recorded
        // once.
        createSurface(view)
        view.setViewId(9)
        // A callback registered after setViewId(9) on a ready view is answered at once with 9.
        view.onReady { id, _ -> ready += id }
        assertEquals(listOf(7, 9), ready)
        view.sendBackKey()
        // sendBackKey injects a down (0) and then an up (1) event for key code 4, both aimed at
        // the view's display.
        assertEquals(listOf(listOf(0, 4, view.displayId), listOf(1, 4, view.displayId)),
            SystemHost.injected.map { (it as KeyEvent).run { listOf(action, keyCode, displayId) } })
    }
}
