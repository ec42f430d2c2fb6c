// Stand-in for Flutter's StandardMethodCodec (Flutter's embedding is not served here). The
// stand-in messenger passes values as they are, so the codec only names itself.
package io.flutter.plugin.common

class StandardMethodCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec()
    }
}
