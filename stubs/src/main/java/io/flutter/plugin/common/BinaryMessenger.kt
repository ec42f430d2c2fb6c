// Stand-in for Flutter's BinaryMessenger (Flutter's embedding is not served here). There is no
// codec: messages pass between the channels and the Dart side as they are.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Sets (or, with null, clears) the handler of the Dart side's messages on a channel. */
    fun setMessageHandler(channel: String, handler: MessageHandler?)

    /** Sends a message from the platform to the Dart side's listener of a channel. */
    fun send(channel: String, message: Any?)

    fun interface MessageHandler {
        fun onMessage(call: MethodCall, reply: MethodChannel.Result)
    }
}
