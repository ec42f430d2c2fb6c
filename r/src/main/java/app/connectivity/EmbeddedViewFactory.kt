/*
 * Builds one new VirtualDisplayView for each request, passing the factory's context and the
 * request unchanged; the view reads its size, scaling and id from it.
 */
package app.connectivity

import ui.display.AppView
import ui.display.ViewFactory
import ui.display.ViewRequest
import android.content.Context

/**
 * [ViewFactory] that creates [VirtualDisplayView] instances.
 */
class EmbeddedViewFactory(private val context: Context) :
    ViewFactory {
    override fun create(params: ViewRequest): AppView {
        return VirtualDisplayView(context, params)
    }

}
