package app.system

import android.content.Intent
import android.content.Intent.*
import org.junit.Assert.assertEquals
import org.junit.Test

class IntentFlagsHelperTest {
    /** And q's and r's LaunchIntentConfigurer (q's is internal, so reached by name). */
    @Test
    fun addsTheFourLaunchFlagsBesideTheIntentsOwn() {
        val q = Class.forName("app.appview.LaunchIntentConfigurer").getDeclaredConstructor().newInstance()
        for (apply in listOf<(Intent) -> Unit>(IntentFlagsHelper()::applyLaunchFlags, app.connectivity.LaunchIntentConfigurer()::addLaunchFlags,
            { q.javaClass.getMethod("applyLaunchFlags", Intent::class.java).invoke(q, it) })) {
            val flags = Intent().addFlags(FLAG_ACTIVITY_CLEAR_TOP).also(apply).flags
            assertEquals(FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                FLAG_ACTIVITY_NO_ANIMATION or FLAG_ACTIVITY_REORDER_TO_FRONT, flags)
        }
    }
}
