// Stand-in for Flutter's EventChannel (Flutter's embedding is not served here): the Dart side's
// "listen" and "cancel" reach the stream handler, and what its sink gets goes to the Dart side.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        val sink = object : EventSink {
            override fun success(event: Any?) = messenger.send(name, event)
        }
        // Flutter's EventChannel replies with an error to "cancel" when no stream is active; this
        // stub always replies success.
        messenger.setMessageHandler(name) { call, reply ->
            when (call.method) {
                "listen" -> handler.onListen(call.arguments, sink)
                "cancel" -> handler.onCancel(call.arguments)
                else -> return@setMessageHandler reply.notImplemented()
            }
            reply.success(null)
        }
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    /**
     * Flutter's EventSink also has error and endOfStream; this stub offers only success.
     */
    interface EventSink {
        fun success(event: Any?)
    }
}
