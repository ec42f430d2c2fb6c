/*
 * Watches PackageInstaller sessions and streams each change to Flutter as SessionInfo maps over an
 * EventChannel. The class is both the installer's session callback and the stream handler whose
 * onListen and onCancel set or clear the sink. Each created, badging or progress callback sends at
 * most one event. Each session first goes through filterSession. sessionLabels keeps each
 * session's package name and label, so onFinished can report without querying the installer.
 */
package app.apps

import io.flutter.plugin.common.EventChannel

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.UserHandle
import android.text.TextUtils

import java.util.concurrent.ConcurrentHashMap

class SessionMonitor(
    private val context: Context,
    private val iconPainter: IconPainter,
) : PackageInstaller.SessionCallback(), EventChannel.StreamHandler {
    /**
     * Null until onListen and after onCancel; sendEvent then sends nothing.
     */
    private var eventSink: EventChannel.EventSink? = null
    private val installer = context.packageManager.packageInstaller

    // Caches, per installer package, whether it is an installed and enabled app.
    private val installerCache = ConcurrentHashMap<String, Boolean>()
    /**
     * Session IDs whose icon has already been handed out; resolveIcon returns null for any ID in
     * here, so an icon goes out at most once per session.
     */
    private val iconSessions = mutableSetOf<Int>()
    /**
     * Last known package name and label per session, rewritten on every created, badging or
     * progress event and removed in onFinished.
     */
    private val sessionLabels = mutableMapOf<Int, PackageInstallKey>()

    /**
     * Stores the sink that events go to; onCancel clears it.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Sends one event per requested session, using the caller's package name rather than the
     * session's; a session that passes the filter and is still active gets a PROGRESS_CHANGED
     * event with its current progress.
     */
    fun reportSessions(requests: Map<Int, String>) {
        // Unknown, filtered or inactive sessions are reported as FINISHED with progress 1 and
        // UNKNOWN state.
        for ((sessionId, packageName) in requests) {
            val session = getSessionInfo(sessionId)

            if (session?.appPackageName == null || !session.isActive) {
                sendEvent(
                    SessionInfo(
                        sessionId = sessionId,
                        type = EventType.FINISHED,
                        packageName = packageName,
                        appLabel = null,
                        icon = null,
                        progress = 1.0f,
                        state = InstallState.UNKNOWN
                    )
                )

                continue
            }

            // resolveIcon records the session in iconSessions, so reporting the same session again
            // sends no icon.
            val iconBitmap = resolveIcon(session)
            val progress = session.progress
            val appLabel = session.appLabel
            val iconData = iconBitmap?.let { iconPainter.renderBitmap(it) }

            sendEvent(
                SessionInfo(
                    sessionId = sessionId,
                    type = EventType.PROGRESS_CHANGED,
                    packageName = packageName,
                    appLabel = appLabel?.toString(),
                    icon = iconData,
                    progress = progress,
                    state = InstallState.INSTALLING
                )
            )
        }
    }

    /**
     * Replays onCreated for each listed session that is not yet in sessionLabels and passes
     * filterSession, so it gets the same CREATED event and cached key as a new session.
     */
    fun scanExistingSessions() {
        for (previous in installer.allSessions) {
            // Report installer sessions that are not tracked yet.
            if (!sessionLabels.contains(previous.sessionId) && filterSession(previous) != null) {
                onCreated(previous.sessionId)
            }
        }
    }

    override fun onActiveChanged(sessionId: Int, active: Boolean) {}

    override fun onBadgingChanged(sessionId: Int) {
        val session = getSessionInfo(sessionId) ?: return
        // Refreshing the cached key keeps the label that onFinished sends current when the badge
        // changes.
        sessionLabels[sessionId] = PackageInstallKey(session.appPackageName!!, session.appLabel)

        val iconBitmap = resolveIcon(session)
        val packageName = session.appPackageName!!
        val appLabel = session.appLabel
        val iconData = iconBitmap?.let { iconPainter.renderBitmap(iconBitmap) }

        sendEvent(
            SessionInfo(
                sessionId = sessionId,
                type = EventType.BADGING_CHANGED,
                packageName = packageName,
                appLabel = appLabel,
                icon = iconData,
                progress = session.progress,
                state = InstallState.INSTALLING
            )
        )
    }

    override fun onCreated(sessionId: Int) {
        val session = getSessionInfo(sessionId) ?: return
        sessionLabels[sessionId] = PackageInstallKey(session.appPackageName!!, session.appLabel)

        val iconBitmap = resolveIcon(session)
        val packageName = session.appPackageName!!
        val appLabel = session.appLabel
        val iconData = iconBitmap?.let { iconPainter.renderBitmap(iconBitmap) }

        sendEvent(
            SessionInfo(
                sessionId = sessionId,
                type = EventType.CREATED,
                packageName = packageName,
                appLabel = appLabel,
                icon = iconData,
                progress = session.progress,
                state = InstallState.INSTALLING
            )
        )
    }

    /**
     * The installer is not queried here; only the cached key is used, so a session that no other
     * callback or scanExistingSessions recorded produces no finished event.
     */
    override fun onFinished(sessionId: Int, success: Boolean) {
        val session = sessionLabels[sessionId] ?: return

        sendEvent(
            SessionInfo(
                sessionId = sessionId,
                type = EventType.FINISHED,
                packageName = session.packageName,
                appLabel = session.label,
                icon = null,
                progress = 1.0f,
                state = if (success) InstallState.INSTALLED else InstallState.FAILED
            )
        )

        // Removed after sending, so a repeated finished callback for the same ID is ignored.
        sessionLabels.remove(sessionId)
    }

    /**
     * Reports the progress argument from the callback rather than session.progress, and never
     * includes an icon.
     */
    override fun onProgressChanged(sessionId: Int, progress: Float) {
        val session = getSessionInfo(sessionId) ?: return
        sessionLabels[sessionId] = PackageInstallKey(session.appPackageName!!, session.appLabel)

        val packageName = session.appPackageName!!
        val appLabel = session.appLabel

        sendEvent(
            SessionInfo(
                sessionId = sessionId,
                type = EventType.PROGRESS_CHANGED,
                packageName = packageName,
                appLabel = appLabel,
                icon = null,
                progress = progress,
                state = InstallState.INSTALLING
            )
        )
    }

    private fun sendEvent(event: SessionInfo) {
        eventSink?.success(event.toMap())
    }

    private fun resolveIcon(session: PackageInstaller.SessionInfo): Bitmap? {
        // An icon comes back only when the session passes the filter and was started by the user.
        // It must also have an icon and a non-empty label, not have had its icon sent yet, and its
        // package must not already be installed and enabled for the session's user. An update to
        // an already installed, enabled app therefore gives null.
        return if (filterSession(session) != null && session.installReason == PackageManager.INSTALL_REASON_USER && session.appIcon != null && session.appLabel.isNotEmpty() && !iconSessions.contains(
                session.sessionId
            ) && findLauncherApp(
                session.appPackageName, 0, session.user
            ) == null
        ) {
            iconSessions.add(session.sessionId)
            return session.appIcon
        } else {
            null
        }
    }

    private fun getSessionInfo(sessionId: Int): PackageInstaller.SessionInfo? {
        // An unknown ID gives a null SessionInfo, which filterSession passes through as null.
        return filterSession(installer.getSessionInfo(sessionId))
    }

    /**
     * Filters out sessions that are not launchable.
     */
    private fun filterSession(source: PackageInstaller.SessionInfo?): PackageInstaller.SessionInfo? {
        if (source == null) {
            return null
        } else if (source.installerPackageName == null) {
            return null
        }

        val packageName = source.appPackageName ?: return null
        val installerPackageName = source.installerPackageName ?: return null

        // Rejects empty names and sessions where this app is itself the target or the installer.
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(installerPackageName) && packageName != context.packageName && installerPackageName != context.packageName) {
            // Has the installer a launcher intent? The app itself may not be installed yet.
            getLaunchIntent(installerPackageName) ?: return null

            // Computed once per installer package and kept for the life of this object, so later
            // enabling or disabling of that installer goes unseen.
            if (!installerCache.containsKey(installerPackageName)) {
                val hasLauncherIntent =
                    findLauncherApp(installerPackageName, 1, source.user) != null
                installerCache[installerPackageName] = hasLauncherIntent
            }

            val hasLauncherIntent = installerCache[installerPackageName]

            if (hasLauncherIntent == true) {
                return source
            }
        }

        return null
    }

    /**
     * Returns the ApplicationInfo only when the package is marked installed and is enabled; a null
     * name or an unknown package gives null.
     */
    private fun findLauncherApp(packageName: String?, flag: Int, user: UserHandle): ApplicationInfo? {
        if (packageName == null) {
            return null
        }

        return try {
            val service = context.getSystemService(LauncherApps::class.java)
            val app = service.getApplicationInfo(packageName, flag, user)

            if (app.flags and ApplicationInfo.FLAG_INSTALLED != 0 && app.enabled) {
                return app
            }

            null
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Builds a MAIN/LAUNCHER intent for the first activity LauncherApps lists for the package, or
     * returns null when it lists none; filterSession only uses it as a presence check.
     */
    private fun getLaunchIntent(packageName: String): Intent? {
        val service = context.getSystemService(LauncherApps::class.java)
        val info = service.getActivityList(packageName, context.user)

        if (!info.isNullOrEmpty()) {
            return Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(info[0].componentName)
        }

        return null
    }
}
