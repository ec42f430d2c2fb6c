/*
 * Checks the activity's setDefaultLauncher and isDefaultLauncher Methods calls against
 * Robolectric's role manager shadow, once on Android Q and once on TIRAMISU. The manager's binder
 * is wrapped so that add-role-holder requests are only recorded, and the test makes the home role
 * available and held by hand.
 */
package app.system

import android.app.role.RoleManager
import android.app.role.RoleManager.ROLE_HOME
import android.os.Build
import com.example.car_launcher.createMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeRoleManagerTest {
    /** Q uses connectivity.HomeRoleManager, as R does. */
    @Test
    fun worksFromTheStart() = listOf(Build.VERSION_CODES.Q, Build.VERSION_CODES.TIRAMISU).forEach {
        with(createMainActivity(it)) {
            val manager = get().getSystemService(RoleManager::class.java)
            val roles = shadowOf(manager)
            val asked = ArrayList<Any?>()
            // Keeps the package argument of each add request, which never reaches the binder.
            answer(manager, "addRoleHolderAsUser") { args -> asked += args!![1] }
            call("setDefaultLauncher", true)
            assertEquals(true, call("isDefaultLauncher"))
            roles.addAvailableRole(ROLE_HOME)
            assertEquals(false, call("isDefaultLauncher"))
            call("setDefaultLauncher", false)
            call("setDefaultLauncher", true)
            // Of the three calls so far, a single request was recorded, and it names this package.
            assertEquals(listOf(get().packageName), asked)
            roles.addHeldRole(ROLE_HOME)
            call("setDefaultLauncher", true)
            assertEquals(listOf(true, 1), listOf(call("isDefaultLauncher"), asked.size))
            // The roles are removed so that the next release in the loop starts with none.
            roles.removeAvailableRole(ROLE_HOME)
            roles.removeHeldRole(ROLE_HOME)
        }
    }
}
