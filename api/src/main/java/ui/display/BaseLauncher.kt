package ui.display

import android.content.Context
import callback.PackageCallback

/**
 * Base of a launcher: keeps the AppViews by id and by display,
 * and relays package events to the listener.
 */
abstract class BaseLauncher(val context: Context) {

    /**
     * The two maps are kept in step: every AppView sits in both, keyed by its id and by its
     * display id.
     */
    private val appViewsById        = HashMap<Int, AppView>()
    private val appViewsByDisplayId = HashMap<Int, AppView>()

    var listener: PackageCallback? = null

    open fun addAppView(id: Int, appView: AppView) {
        // A display id of -1 is rejected because it would otherwise become a key in the display
        // map.
        if (appView.getDisplayId() == -1) throw IllegalStateException("Try to add invalid display")
        // A view replaced under the same id leaves the display map too.
        appViewsById[id]?.also { appViewsByDisplayId.remove(it.getDisplayId()) }
        appViewsById[id]                         = appView
        appViewsByDisplayId[appView.getDisplayId()] = appView
    }

    fun notifyPackageEvent(id: Int, packageName: String, launched: Boolean) {
        listener?.onPackageEvent(id, packageName, launched)
    }

    open fun removeAppView(id: Int) {
        // The display entry is dropped only if the id was present, using the current getDisplayId,
        // which must still match the value used when adding.
        appViewsById.remove(id)?.also { appViewsByDisplayId.remove(it.getDisplayId()) }
    }

    fun getAppViewByDisplayId(displayId: Int): AppView? = appViewsByDisplayId[displayId]

    fun getAppViewById(id: Int): AppView? = appViewsById[id]

    abstract fun isPackageSupported(packageName: String): Boolean

    abstract fun onAppStarted(id: Int, packageName: String)
    abstract fun onAppProgress(id: Int, packageName: String, progress: Double)
    abstract fun onReset()
    abstract fun onRelease()

    interface DisplayControl {
        fun showStack(id: Int)
    }

}
