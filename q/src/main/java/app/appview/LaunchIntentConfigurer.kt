/*
 * Adds four launch flags to the given intent in place, keeping its existing flags, so the app
 * starts in a task without animation.
 */
package app.appview

import android.content.Intent

/** Applies the launch flags to an app's intent. */
internal class LaunchIntentConfigurer {
    fun applyLaunchFlags(appIntent: Intent) {
        with(appIntent) {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
    }
}
