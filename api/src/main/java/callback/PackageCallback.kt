/*
 * Only onDisplayReady must be implemented, so a lambda fits; onPackageEvent does nothing unless a
 * listener overrides it.
 */
package callback

/**
 * Told when a view's display is ready for a package, and, as a launcher's listener, when a package
 * starts or stops showing on a view.
 */
fun interface PackageCallback {
    fun onDisplayReady(viewId: Int, displayId: Int, packageName: String)

    fun onPackageEvent(id: Int, packageName: String, launched: Boolean) {}
}
