// Stand-in for the AndroidX Core call that the window listeners make (AndroidX is not served here):
// it sets the window's decor-fits-system-windows flag through the platform's Window.
package insets

import android.view.Window

object WindowAppearance {
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
    }
}
