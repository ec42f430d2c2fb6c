// Stand-in for Flutter's MethodCall (Flutter's embedding is not served here): a method name and
// its arguments, as the Dart side passed them.
package io.flutter.plugin.common

/**
 * Flutter's MethodCall also offers argument(key) lookups; this stub does not.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
