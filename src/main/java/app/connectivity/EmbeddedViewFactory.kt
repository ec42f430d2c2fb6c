package app.connectivity

import appview.AppView
import appview.ViewFactory
import appview.ViewRequest
import android.content.Context

/**
 * [ViewFactory] that creates [VirtualDisplayView] instances.
 */
class EmbeddedViewFactory(private val context: Context) :
    ViewFactory {
    /**
     * Each call builds a new view bound to the given request.
     */
    override fun createView(params: ViewRequest): AppView {
        return VirtualDisplayView(context, params)
    }

}
