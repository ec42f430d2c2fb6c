/*
 * Ordinals run 0 UNKNOWN to 3 FAILED; reordering changes what the Dart side receives.
 */
package app.apps

/** An installer session's state, sent as its ordinal. */
enum class InstallState {
    UNKNOWN, INSTALLING, INSTALLED, FAILED
}
