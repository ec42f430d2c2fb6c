package app.apps

/**
 * A key made of a package name and its label.
 */
data class PackageInstallKey(val packageName: String, val label: CharSequence?)
