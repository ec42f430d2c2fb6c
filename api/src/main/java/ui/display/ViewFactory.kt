/*
 * Builds the release's view, which the host then adds to the content layout.
 */
package ui.display

interface ViewFactory {
    fun create(request: ViewRequest): AppView
}
