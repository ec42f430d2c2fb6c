/*
 * Reads and writes the system 12/24-hour setting. Once startListening has registered the receiver,
 * it pushes the current 24-hour flag to Dart over an event channel whenever a time-changed
 * broadcast arrives.
 */
package app.apps

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings

class TimeFormatHandler(
    private val context: Context, messenger: BinaryMessenger
): BroadcastReceiver(), EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    /**
     * True only when the setting is exactly "24"; "12" or an unset value gives false.
     */
    fun is24Hour(): Boolean {
        return Settings.System.getString(
            context.contentResolver, Settings.System.TIME_12_24) == "24"
    }

    fun set24Hour(v: Boolean) {
        Settings.System.putString(
            context.contentResolver, Settings.System.TIME_12_24, (if (v) "24" else "12")
        )
    }

    fun startListening() {
        context.registerReceiver(this, IntentFilter().also {
            it.addAction(Intent.ACTION_TIME_CHANGED)
        })
    }

    fun stopListening() {
        context.unregisterReceiver(this)
    }

    /**
     * The broadcast's contents are ignored and the setting is read fresh; nothing is sent while
     * there is no Dart listener.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        eventSink?.success(is24Hour())
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    init {
        EventChannel(messenger, "com.example.car_launcher/Time24").setStreamHandler(
            this
        )
    }
}
