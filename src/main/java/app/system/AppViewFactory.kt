package app.system

import android.content.Context
import host.AppDisplayView
import host.ViewFactory
import host.ViewRequest

class AppViewFactory(private val context: Context) : ViewFactory {

    /**
     * Creates a new view for every request. No view is cached or shared.
     */
    override fun create(request: ViewRequest): AppDisplayView {
        return AppView(context, request)
    }
}
