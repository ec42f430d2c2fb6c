/*
 * Pushes activity lifecycle changes to Dart as integer codes over an event channel that is
 * registered at construction. The host calls the on* methods, and codes are dropped while no Dart
 * listener is subscribed.
 */
package app.apps

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import android.content.Context

class ActivityLifecycleHandler(
    private val context: Context, messenger: BinaryMessenger
): EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Codes sent: stopped 0, started 1, paused 2, resumed 3.
     */
    fun onResumed() {
        eventSink?.success(3)
    }

    fun onPaused() {
        eventSink?.success(2)
    }

    fun onStopped() {
        eventSink?.success(0)
    }

    fun onStarted() {
        eventSink?.success(1)
    }

    init {
        EventChannel(messenger, "com.example.car_launcher/ActivityLifecycle").setStreamHandler(this)
    }
}
