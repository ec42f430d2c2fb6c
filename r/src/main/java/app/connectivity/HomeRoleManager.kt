/*
 * Checks whether this app holds the home role and requests it through RoleManager, treating
 * devices without that role as already default.
 */
package app.connectivity

import ui.display.LauncherController
import android.app.role.RoleManager
import android.content.Context
import android.util.Log

class HomeRoleManager(private val context: Context) : LauncherController {

    override fun isDefaultLauncher(): Boolean {
        val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
        // Without the role there is nothing to hold, so the app counts as default.
        return if (!roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
            true
        } else {
            roleManager.isRoleHeld(RoleManager.ROLE_HOME)
        }
    }

    /**
     * False is ignored, so the role is never given up here; true asks for the role only when it
     * exists and is not held, with the result delivered on the main executor.
     */
    override fun setDefaultLauncher(enabled: Boolean) {
        if (!enabled) {
            return
        }

        val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
        if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME) && !roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
            roleManager.addRoleHolderAsUser(
                RoleManager.ROLE_HOME,
                context.packageName,
                0,
                context.user,
                context.mainExecutor
            ) {
                logSetDefaultFailure(it)
            }
        }
    }

    /**
     * Only a failed request is logged; success is silent.
     */
    private fun logSetDefaultFailure(success: Boolean) {
        if (!success) {
            Log.e("ActivitySupport", "failed to set default launcher")
        }
    }
}
