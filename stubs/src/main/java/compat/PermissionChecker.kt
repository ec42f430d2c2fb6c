// Stand-in for AndroidX Core's permission check (AndroidX is not served here): the platform's
// Context.checkSelfPermission, PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
package compat

import android.content.Context

object PermissionChecker {
    @JvmStatic
    fun checkPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
