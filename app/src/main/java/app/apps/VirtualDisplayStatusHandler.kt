/*
 * Sends a status map for an app shown in a virtual display view to Dart, over an event channel
 * registered at construction.
 */
package app.apps

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class VirtualDisplayStatusHandler(messenger: BinaryMessenger): EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    /**
     * The map carries the view id, the package name and the started and crashed flags; it is
     * dropped when no Dart listener is subscribed.
     */
    fun sendStatus(
        viewId: Int, packageName: String, appStarted: Boolean, crashed: Boolean
    ) {
        eventSink?.success(
            mapOf(
                "viewId" to viewId,
                "packageName" to packageName,
                "appStarted" to appStarted,
                "crashed" to crashed
            )
        )
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    init {
        EventChannel(messenger, "com.example.car_launcher/VirtualDisplayStatus").setStreamHandler(this)
    }
}
