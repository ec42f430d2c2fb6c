// Stand-in for AndroidX Core's inset types (AndroidX is not served here): the platform's
// WindowInsets.Type values.
package insets

import android.view.WindowInsets

object InsetsConfig {
    object DefaultInsets {
        @JvmStatic
        fun systemBars(): Int = WindowInsets.Type.systemBars()
    }
}
