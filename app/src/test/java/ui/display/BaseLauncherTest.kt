/*
 * Checks that BaseLauncher, through MultiDisplayLauncher, keeps app views indexed by view id and
 * by display id together. view() makes an AppView from AppViewFactory and lays it out at 320 by
 * 200. When asked, it also gives the view a surface, so that its display exists.
 */
package ui.display

import android.view.View
import app.connectivity.MultiDisplayLauncher
import app.system.AppViewFactory
import com.example.car_launcher.createSurface
import com.example.car_launcher.viewRequest
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaseLauncherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val launcher: BaseLauncher = MultiDisplayLauncher(context)

    private fun view(id: Int, withDisplay: Boolean): AppView {
        val view = AppViewFactory(context).create(viewRequest(id))
        (view as View).layout(0, 0, 320, 200)
        if (withDisplay) createSurface(view as android.view.SurfaceView)
        return view
    }

    @Test
    fun refusesAViewWhoseDisplayDoesNotExistYet() {
        // Without a surface the view has no display, so adding it throws and leaves no entry under
        // its id.
        assertThrows(IllegalStateException::class.java) { launcher.addAppView(1, view(1, false)) }
        assertNull(launcher.getAppViewById(1))
    }

    @Test
    fun keepsBothMapsInStepAndRemovesFromBoth() {
        val first = view(1, true)
        val second = view(2, true)
        launcher.addAppView(1, first)
        launcher.addAppView(2, second)
        assertSame(first, launcher.getAppViewById(1))
        assertSame(first, launcher.getAppViewByDisplayId(first.displayId))
        assertSame(second, launcher.getAppViewByDisplayId(second.displayId))

        // Removing by view id clears that view from both lookups and leaves the other view in
        // place.
        launcher.removeAppView(1)
        assertNull(launcher.getAppViewById(1))
        assertNull(launcher.getAppViewByDisplayId(first.displayId))
        assertSame(second, launcher.getAppViewById(2))
    }
}
