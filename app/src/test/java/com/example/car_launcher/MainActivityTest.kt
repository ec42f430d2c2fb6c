/*
 * Checks the activity's Methods handling through the stub messenger, its lifecycle events, and
 * that creation stops on a release it does not support.
 */
package com.example.car_launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun answersMethodsCallsAndFeedsEventChannels() {
        val activity = createMainActivity()
        val lifecycle = activity.dart.listen("com.example.car_launcher/ActivityLifecycle")
        activity.start()
        activity.dart.invokeMethod(METHODS, "set24Hour", mapOf("value" to true))
        assertEquals(true, activity.dart.invokeMethod(METHODS, "is24Hour").value)
        // Starting sends exactly one event, 1, to the lifecycle listener.
        assertEquals(listOf(1), lifecycle)
        // A method name the activity does not handle answers notImplemented, not an error.
        assertEquals(true, activity.dart.invokeMethod(METHODS, "unknown").notImplemented)
    }

    @Test
    fun stopsOnAnUnsupportedRelease() {
        // SDK 34 is refused during create itself.
        val error = assertThrows(RuntimeException::class.java) { createMainActivity(34) }
        assertEquals("Unsupported Android version: 34", error.message)
    }
}
