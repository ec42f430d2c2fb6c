/*
 * Reports and requests the home role for this app through the platform RoleManager, as the
 * LauncherController implementation. Both methods fetch the role service on each call. A device
 * without the home role counts as already default, and no request is made there. A grant request
 * completes asynchronously on the main executor, and only a failure is logged.
 */
package app.system

import ui.display.LauncherController
import android.app.role.RoleManager
import android.content.Context
import android.util.Log
import java.util.function.Consumer

class HomeRoleManager(private val context: Context) : LauncherController {
    override fun isDefaultLauncher(): Boolean {
        val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
        if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME).not()) return true
        return roleManager.isRoleHeld(RoleManager.ROLE_HOME)
    }

    /**
     * Only true acts, and it returns early when the role is unavailable or already held; false is
     * ignored.
     */
    override fun setDefaultLauncher(value: Boolean) {
        if (value) {
            val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
            if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME).not()) return
            if (roleManager.isRoleHeld(RoleManager.ROLE_HOME)) return
            val callback = Consumer<Boolean> { value -> onDefaultLauncherResult(value) }
            roleManager.addRoleHolderAsUser(
                RoleManager.ROLE_HOME,
                context.packageName,
                0,
                context.user,
                context.mainExecutor,
                callback
            )
        }
    }

    private fun onDefaultLauncherResult(value: Boolean) {
        if (value.not()) {
            Log.e("ActivitySupport", "failed to set default launcher")
        }
    }
}
