/*
 * All three channels are registered when an instance is constructed. The activity builds one
 * instance and hands it to every media session tracker it creates, so all sessions share these
 * streams. Each stream keeps only the sink of its current listener.
 */
package app.apps

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/**
 * The media event channels: metadata, playback state and session events each go to the Dart side
 * on a channel of their own, dropped while nobody listens.
 */
class MediaEvents(messenger: BinaryMessenger) {
    private val metadata = Stream(messenger, "com.example.car_launcher/MediaMetadata")
    private val playback = Stream(messenger, "com.example.car_launcher/MediaPlayback")
    private val session = Stream(messenger, "com.example.car_launcher/MediaSession")

    fun metadata() = metadata

    fun playback() = playback

    fun session() = session

    class Stream(messenger: BinaryMessenger, name: String) : EventChannel.StreamHandler {
        /**
         * Set in onListen and cleared in onCancel; a later onListen replaces it, so one listener
         * at a time receives events.
         */
        private var sink: EventChannel.EventSink? = null

        init {
            // Registering in init means constructing a Stream claims its channel name on the
            // messenger.
            EventChannel(messenger, name).setStreamHandler(this)
        }

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            sink = events
        }

        override fun onCancel(arguments: Any?) {
            sink = null
        }

        fun send(event: EventData) {
            sink?.success(event.toMap())
        }
    }
}
