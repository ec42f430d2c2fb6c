/*
 * Holds a snapshot of one installer session, flattened by toMap for the channel. Type and state go
 * out as enum ordinals, with state under the key "status", and the label goes out as a String or
 * null.
 */
package app.apps

class SessionInfo(
    val sessionId: Int,
    val type: EventType,
    val packageName: String,
    val appLabel: CharSequence?,
    val icon: ByteArray?,
    val progress: Float,
    val state: InstallState
) {
    fun toMap(): Map<String, *> {
        return mapOf(
            "sessionId" to sessionId,
            "type" to type.ordinal,
            "packageName" to packageName,
            "label" to appLabel?.toString(),
            "icon" to icon,
            "progress" to progress,
            "status" to state.ordinal,
        )
    }
}
