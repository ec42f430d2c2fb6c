/*
 * Sizes arrive already in pixels: the host multiplies logical sizes by density.
 */
package ui.display

/** What a platform view is created with: its id, its size in pixels and its scaling factor. */
interface ViewRequest {
    fun viewId(): Int
    fun width(): Double
    fun height(): Double
    fun scalingFactor(): Double
}
