package app.apps

/** Sent as its ordinal on the Packages channel. */
enum class PackageEvent {
    ADDED, REMOVED, UPDATED, UNKNOWN
}
