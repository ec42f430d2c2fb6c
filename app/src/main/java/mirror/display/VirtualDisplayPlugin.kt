/*
 * Connects a Dart method channel named "vd/views" to a VirtualDisplayHost that does the actual
 * view work. Each incoming call is routed by method name to a handler that unpacks the arguments,
 * builds a request object, and passes it to the host. The host lives in a mutable field set
 * through setHost, and calls are ignored while it is null. Create and resize are answered from a
 * callback the host invokes, while the other calls are answered right after the host returns. An
 * IllegalStateException from the host becomes an error reply carrying its stack trace.
 */
package mirror.display

import android.util.Log
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.nio.ByteBuffer

class VirtualDisplayPlugin(dartExecutor: DartExecutor) {
    /**
     * The standard codec delivers Dart ints as Int (Long when too large for 32 bits), doubles as
     * Double and Uint8List as ByteArray, and the casts in the handlers below rely on those types.
     */
    private val channel: MethodChannel = MethodChannel(dartExecutor, "vd/views", StandardMethodCodec.INSTANCE)
    private var host: VirtualDisplayHost? = null
    private val methodHandler: MethodChannel.MethodCallHandler = object : MethodChannel.MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            // While no host is set, the call returns without calling success, error or
            // notImplemented on result.
            if (host == null) {
                return
            }
            when (call.method) {
                "create" -> {
                    createView(call, result)
                }
                "offset" -> {
                    offsetView(call, result)
                }
                "resize" -> {
                    resizeView(call, result)
                }
                "touch" -> {
                    touchView(call, result)
                }
                "dispose" -> {
                    disposeView(call, result)
                }
                else -> {
                    // Any method name other than the five above is answered with notImplemented.
                    result.notImplemented()
                }
            }
        }

        private fun createView(call: MethodCall, result: MethodChannel.Result) {
            val params = call.arguments as Map<*, *>?
            var byteBuffer: ByteBuffer? = null
            // The creation bytes are optional. When the "params" key is absent, the request
            // carries a null buffer.
            if (params!!.containsKey("params")) {
                byteBuffer = ByteBuffer.wrap(params["params"] as ByteArray?)
            }
            try {
                // The reply is not sent here. It comes later, when the host calls back with the
                // view id, so the Dart future stays pending until the host decides.
                host!!.create(
                    VirtualDisplayViewCreationRequest(
                        params["id"] as Int,
                        params["viewType"] as String,
                        params["width"] as Double,
                        params["height"] as Double,
                        params["direction"] as Int,
                        params["scale"] as Double,
                        byteBuffer
                    ),
                ) { id ->
                    replyWithId(result, id)
                }
            } catch (e: IllegalStateException) {
                // Only IllegalStateException is turned into an error reply, with
                // Log.getStackTraceString supplying the full trace as the message.
                result.error("error", stackTraceString(e), null)
            }
        }

        private fun disposeView(call: MethodCall, result: MethodChannel.Result) {
            val params = call.arguments as Map<*, *>?
            val id = params!!["id"] as Int
            try {
                host!!.dispose(id)
                // Dispose replies with null only after the host's dispose returns without
                // throwing.
                result.success(null)
            } catch (e: IllegalStateException) {
                result.error("error", stackTraceString(e), null)
            }
        }

        private fun offsetView(call: MethodCall, result: MethodChannel.Result) {
            val params = call.arguments as Map<*, *>?
            try {
                val id = params!!["id"] as Int
                val top = params["top"] as Double
                val left = params["left"] as Double
                // The top and left values are passed to the host unchanged, with no unit
                // conversion.
                host!!.offset(
                    VirtualDisplayViewOffsetRequest(
                        id,
                        top,
                        left
                    )
                )
                result.success(null)
            } catch (e: IllegalStateException) {
                result.error("error", stackTraceString(e), null)
            }
        }

        private fun resizeView(call: MethodCall, result: MethodChannel.Result) {
            val params = call.arguments as Map<*, *>?
            val id = params!!["id"] as Int
            val newWidth = params["width"] as Double
            val newHeight = params["height"] as Double
            try {
                // The reply is sent from the host's callback and carries the width and height the
                // host passes back, not the values in the request.
                host!!.resize(
                    VirtualDisplayViewResizeRequest(
                        id,
                        newWidth,
                        newHeight
                    ),
                ) { width, height ->
                    replyWithSize(result, width, height)
                }
            } catch (e: IllegalStateException) {
                result.error("error", stackTraceString(e), null)
            }
        }

        // The touch arguments arrive as a positional list of motion event fields.
        private fun touchView(call: MethodCall, result: MethodChannel.Result) {
            // List positions map one to one onto PlatformViewTouch's constructor order. Index 0 is
            // the view id, entries 5 and 6 are passed through uncast, and the last entry is
            // widened to Long whether it arrives as Int or Long.
            val params = call.arguments as List<*>?
            try {
                host!!.touch(
                    PlatformViewsChannel.PlatformViewTouch(
                        params!![0] as Int,
                        params[1] as Number,
                        params[2] as Number,
                        params[3] as Int,
                        params[4] as Int,
                        params[5],
                        params[6],
                        params[7] as Int,
                        params[8] as Int,
                        (params[9] as Double).toFloat(),
                        (params[10] as Double).toFloat(),
                        params[11] as Int,
                        params[12] as Int,
                        params[13] as Int,
                        params[14] as Int,
                        (params[15] as Number).toLong()
                    )
                )
                // The reply is sent once the host's touch returns.
                result.success(null)
            } catch (e: IllegalStateException) {
                result.error("error", stackTraceString(e), null)
            }
        }

        private fun replyWithId(result: MethodChannel.Result, id: Int) {
            result.success(id)
        }

        private fun replyWithSize(result: MethodChannel.Result, width: Double, height: Double) {
            // The reply map's "width" and "height" keys are what the Dart caller reads back after
            // a resize.
            val map = HashMap<String, Double?>()
            map["width"] = width
            map["height"] = height
            result.success(map)
        }
    }

    init {
        // The handler is registered at construction, so calls can arrive before setHost. Such
        // calls go unanswered, as described in onMethodCall.
        channel.setMethodCallHandler(methodHandler)
    }

    private fun stackTraceString(e: Exception): String {
        return Log.getStackTraceString(e)
    }

    /**
     * Passing null makes the handler ignore calls again from then on.
     */
    fun setHost(host: VirtualDisplayHost?) {
        this.host = host
    }

    /**
     * Requests reach the host already unpacked. Create and resize hand back their results through
     * callbacks, and the other methods report failure by throwing IllegalStateException.
     */
    interface VirtualDisplayHost {
        fun create(request: VirtualDisplayViewCreationRequest?, callback: (Int) -> Unit)
        fun offset(request: VirtualDisplayViewOffsetRequest?)
        fun resize(request: VirtualDisplayViewResizeRequest?, callback: (Double, Double) -> Unit)
        fun dispose(id: Int)
        fun touch(request: PlatformViewsChannel.PlatformViewTouch?)
    }

    /**
     * Width, height and scale are copied unchanged from the Dart arguments.
     */
    data class VirtualDisplayViewCreationRequest(
        val viewId: Int,
        val viewType: String,
        val logicalWidth: Double,
        val logicalHeight: Double,
        val direction: Int,
        val scale: Double,
        val params: ByteBuffer?
    )

    data class VirtualDisplayViewOffsetRequest(
        val viewId: Int,
        val top: Double,
        val left: Double
    )

    data class VirtualDisplayViewResizeRequest(
        val viewId: Int,
        val newLogicalWidth: Double,
        val newLogicalHeight: Double
    )
}
