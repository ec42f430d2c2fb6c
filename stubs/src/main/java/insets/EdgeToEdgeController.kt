// Stand-in for AndroidX Core's insets controller (AndroidX is not served here): it hides system
// bars and sets their behaviour through the platform's WindowInsetsController.
package insets

import android.view.View
import android.view.Window

class EdgeToEdgeController(private val window: Window, @Suppress("unused") private val view: View?) {
    fun hide(types: Int) {
        window.insetsController?.hide(types)
    }

    fun setSystemBarsBehavior(behavior: Int) {
        window.insetsController?.systemBarsBehavior = behavior
    }
}
