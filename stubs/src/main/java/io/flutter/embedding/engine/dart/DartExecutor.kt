// Stand-in for Flutter's DartExecutor (Flutter's embedding is not served here): the engine's
// messenger. No Dart code runs; invokeMethod, listen and cancel play the Dart side's part.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessenger.MessageHandler>()
    private val listeners = HashMap<String, MutableList<Any?>>()

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, message: Any?) {
        // Only a channel that listen opened keeps the message, and any other is dropped; the real
        // DartExecutor passes messages on to running Dart code.
        listeners[channel]?.add(message)
    }

    /** The Dart side's call of a method on a channel; the reply, when it comes, fills the Reply. */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
        handler.onMessage(MethodCall(method, arguments), reply)
        return reply
    }

    /** The Dart side listens to an event channel; the list collects what its sink gets. */
    fun listen(channel: String, arguments: Any? = null): List<Any?> {
        val events = ArrayList<Any?>()
        listeners[channel] = events
        invokeMethod(channel, "listen", arguments)
        return events
    }

    fun cancel(channel: String) {
        listeners.remove(channel)
        invokeMethod(channel, "cancel")
    }

    /** What a method call answered: a value, an error, or that it is not implemented. */
    class Reply : MethodChannel.Result {
        var replied = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            replied = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            replied = true
            this.errorCode = errorCode
            this.errorMessage = errorMessage
        }

        override fun notImplemented() {
            replied = true
            notImplemented = true
        }

        override fun toString() = when {
            !replied -> "(no reply)"
            notImplemented -> "notImplemented"
            errorCode != null -> "error $errorCode: ${errorMessage?.lineSequence()?.first()}"
            else -> value.toString()
        }
    }
}
