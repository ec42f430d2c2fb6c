/*
 * Runs the shared hotspot checks against app.connectivity's HotspotManager, with
 * ShadowTetheringManager in place. hotspotJob runs on a started activity, hotspotRules covers
 * restarts and failure reports, and softApRules covers band choice and an open network.
 */
package app.connectivity

import android.os.Build
import app.system.*
import com.example.car_launcher.createMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTetheringManager::class])
class HotspotManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    /** MainActivity can't start at 30 under 15 (WindowWatcher): R's controller replaces the one made at 33. */
    @Test
    fun worksFromTheStart() {
        val activity = createMainActivity()
        // SDK_INT is changed before the replacement manager is built, so that manager is created
        // under R.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        // The replacement starts monitoring before hotspotJob exercises it through the activity.
        ReflectionHelpers.setField(activity.get(), "hotspot", HotspotManager(activity.get()).also { it.startMonitoring() })
        hotspotJob(activity, Host(activity.get()))
    }

    @Test
    fun restartsOnChangeOnlyAndReportsFailure() = hotspotRules(HotspotManager(context), Host(context))

    @Test
    fun choosesTheBandAndOpensTheNetwork() = softApRules(HotspotManager(context), Host(context))
}
