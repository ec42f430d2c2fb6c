// Stand-in for Flutter's PlatformViewsChannel (Flutter's embedding is not served here): the touch
// of a platform view, its fields in the order the Dart side sends them.
package io.flutter.embedding.engine.systemchannels

/**
 * The viewId is not checked against any shown view here, since this stub only holds the values.
 */
class PlatformViewsChannel {
    class PlatformViewTouch(
        @JvmField val viewId: Int,
        @JvmField val downTime: Number,
        @JvmField val eventTime: Number,
        @JvmField val action: Int,
        @JvmField val pointerCount: Int,
        @JvmField val rawPointerPropertiesList: Any?,
        @JvmField val rawPointerCoords: Any?,
        @JvmField val metaState: Int,
        @JvmField val buttonState: Int,
        @JvmField val xPrecision: Float,
        @JvmField val yPrecision: Float,
        @JvmField val deviceId: Int,
        @JvmField val edgeFlags: Int,
        @JvmField val source: Int,
        @JvmField val flags: Int,
        @JvmField val motionEventId: Long
    )
}
