/*
 * Order is the protocol: the Dart side gets 0 for CREATED through 3 for FINISHED.
 */
package app.apps

/** An installer session event, sent as its ordinal. */
enum class EventType {
    CREATED, BADGING_CHANGED, PROGRESS_CHANGED, FINISHED
}
