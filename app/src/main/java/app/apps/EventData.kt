/*
 * A stream sends toMap's result as each event's payload.
 */
package app.apps

/** An event that goes to the Dart side as a map. */
interface EventData {
    fun toMap(): Map<String, Any?>
}
