/*
 * Builds a new system AppView for each ViewRequest, using the Context given at construction.
 */
package app.system

import android.content.Context
import ui.display.AppView as AppDisplayView
import ui.display.ViewFactory
import ui.display.ViewRequest

class AppViewFactory(private val context: Context) : ViewFactory {

    override fun create(request: ViewRequest): AppDisplayView {
        return AppView(context, request)
    }
}
