/*
 * Adds four activity flags to the caller's launch intent in place: new task, reset task if needed,
 * no animation and reorder to front.
 */
package app.connectivity

import android.content.Intent

class LaunchIntentConfigurer {

    fun addLaunchFlags(appIntent: Intent) {
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        appIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }
}
