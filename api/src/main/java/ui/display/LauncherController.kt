/*
 * Queries and changes whether this app is the default launcher.
 */
package ui.display

interface LauncherController {
    fun isDefaultLauncher(): Boolean
    fun setDefaultLauncher(value: Boolean)
}
