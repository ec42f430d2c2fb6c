/*
 * Passes two untyped values; each caller casts them to the types it expects.
 */
package callback

/**
 * An untyped two-argument callback: the crash watchers call it with (packageName, displayId), the
 * views with (viewId, view).
 */
fun interface BiCallback {
    operator fun invoke(first: Any?, second: Any?)
}
