/*
 * Changes the given intent in place, ORing in flags that start it in a new task, reset or bring an
 * existing task to the front, and skip the transition animation.
 */
package app.system

import android.content.Intent

class IntentFlagsHelper {

    fun applyLaunchFlags(appIntent: Intent) {
        // addFlags keeps any flags already set on the intent.
        appIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        )
    }
}
