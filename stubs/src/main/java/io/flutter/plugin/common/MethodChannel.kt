// Stand-in for Flutter's MethodChannel (Flutter's embedding is not served here): hands the Dart
// side's calls on a channel to its handler, and the handler's reply back.
package io.flutter.plugin.common

/**
 * The codec argument is ignored, unlike Flutter, which encodes calls with it.
 */
class MethodChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    private val name: String,
    @Suppress("UNUSED_PARAMETER") codec: StandardMethodCodec? = null
) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { BinaryMessenger.MessageHandler(it::onMethodCall) })
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
