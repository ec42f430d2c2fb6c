/*
 * Checks that both launch-flag helpers OR four launch flags into an intent and keep any flags it
 * already had.
 */
package app.connectivity

import android.content.Intent
import android.content.Intent.*
import org.junit.Assert.assertEquals
import org.junit.Test

class LaunchIntentConfigurerTest {
    /** r's and q's (q's is internal, so reached by name); t's is in DisplayTaskLauncherTest. */
    @Test
    fun addsTheFourLaunchFlagsBesideTheIntentsOwn() {
        // This helper is created through its no-argument constructor by reflection and called by
        // method name.
        val q = Class.forName("app.appview.LaunchIntentConfigurer").getDeclaredConstructor().newInstance()
        for (apply in listOf<(Intent) -> Unit>(LaunchIntentConfigurer()::addLaunchFlags,
            { q.javaClass.getMethod("applyLaunchFlags", Intent::class.java).invoke(q, it) })) {
            // FLAG_ACTIVITY_CLEAR_TOP is preset, so the result shows that existing flags survive
            // alongside the four added ones.
            val flags = Intent().addFlags(FLAG_ACTIVITY_CLEAR_TOP).also(apply).flags
            assertEquals(FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                FLAG_ACTIVITY_NO_ANIMATION or FLAG_ACTIVITY_REORDER_TO_FRONT, flags)
        }
    }
}
