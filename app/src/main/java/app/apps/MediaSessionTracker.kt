/*
 * Follows one media session on the device and streams its metadata, playback state and loss to
 * Dart through the supplied MediaEvents, tagging every event with the constructor's sessionId.
 * attach registers an active-sessions listener, picks a controller and starts a one-second poll.
 * The listener, the controller callback and the poll all lead into updateSession, which drops the
 * old controller, picks a new one, sends its current state and registers the callback. detach
 * undoes all of this, and the transport methods act on whichever controller is current.
 */
package app.apps

import android.content.Context
import android.content.res.Resources
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.media.session.PlaybackState.STATE_BUFFERING
import android.media.session.PlaybackState.STATE_CONNECTING
import android.media.session.PlaybackState.STATE_FAST_FORWARDING
import android.media.session.PlaybackState.STATE_PLAYING
import android.media.session.PlaybackState.STATE_REWINDING
import android.media.session.PlaybackState.STATE_SKIPPING_TO_NEXT
import android.media.session.PlaybackState.STATE_SKIPPING_TO_PREVIOUS
import android.media.session.PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM
import android.os.Build
import java.util.Timer
import java.util.TimerTask

class MediaSessionTracker(
    val context: Context,
    private val sessionId: Int,
    private val events: MediaEvents
) {
    private val sessionManager = context.getSystemService(MediaSessionManager::class.java)

    /**
     * Package to follow; null means pick whichever session is active, falling back to the first
     * one listed.
     */
    private var targetPackage: String? = null

    /**
     * Lets attach detach first when called twice, so the listener and timer are not registered
     * twice.
     */
    private var listening = false
    private var controller: MediaController? = null
    /**
     * Resources of the controlled app, used to turn custom action icon ids into entry names; null
     * while there is no controller.
     */
    private var resources: Resources? = null
    private var pollTimer: Timer? = null

    /**
     * artworkExists is true when a bitmap or an art URI exists, so Dart can tell that art is
     * available even when the artwork bytes are null.
     */
    private inner class MetadataEvent(
        val packageName: String,
        val sessionId: Int,
        val artist: String?, val album: String?, val title: String?,
        val artwork: ByteArray?, val artworkExists: Boolean, val duration: Long?
    ): EventData {
        override fun toMap() = mapOf(
            "packageName" to packageName,
            "sessionId" to sessionId,
            "artist" to artist,
            "album" to album,
            "title" to title,
            "artwork" to artwork,
            "artworkExists" to artworkExists,
            "duration" to (duration ?: 0L)
        )
    }

    private inner class PlaybackEvent(
        val packageName: String,
        val sessionId: Int,
        val state: Int,
        val position: Long?,
        val speed: Float?,
        val isActive: Boolean,
        val customActions: List<PlaybackState.CustomAction>,
        val controlsLock: ControlsLock
    ): EventData {
        /**
         * A speed of 0 or null is reported as 1.0, so a paused session reporting 0F still sends
         * 1.0. Custom actions are keyed by their action string, so a repeated action keeps only
         * its last entry.
         */
        override fun toMap(): Map<String, Any> {
            return mapOf(
                "packageName" to packageName,
                "sessionId" to sessionId,
                "state" to state,
                "position" to (position ?: 0L),
                "speed" to (if (speed == 0F || speed == null) 1.0 else speed.toDouble()),
                "isActive" to isActive,
                "actions" to customActions.associate {
                    // The icon entry name comes from the controlled app's resources, or is null if
                    // they were not loaded.
                    it.action to mapOf(
                        "name" to it.name,
                        "action" to it.action,
                        "resource" to resources?.getResourceEntryName(it.icon)
                    )
                },
                "controlsLock" to controlsLock.toMap()
            )
        }
    }

    private inner class SessionEvent(val sessionId: Int): EventData {
        override fun toMap() = mapOf("sessionId" to sessionId)
    }

    /**
     * Each flag is true when the session does not offer that control.
     */
    private inner class ControlsLock(
        val prevLocked: Boolean, val playPauseLocked: Boolean,
        val nextLocked: Boolean, val seekLocked: Boolean

    ) {
        fun toMap() = mapOf(
            "prevLocked" to prevLocked,
            "playPauseLocked" to playPauseLocked,
            "nextLocked" to nextLocked,
            "seekLocked" to seekLocked
        )
    }

    private val sessionsListener =
        MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
            updateSession(targetPackage, controllers)
        }

    /**
     * Locks come from the actions bitmask: actions holding only ACTION_PLAY give playPauseLocked
     * false, while prev, next and seek stay locked.
     */
    private fun createPlaybackEvent(
        packageName: String, sessionId: Int, state: PlaybackState
    ): PlaybackEvent {
        val actions = state.actions
        val prevLocked = (actions and PlaybackState.ACTION_SKIP_TO_PREVIOUS) == 0L
        val nextLocked = (actions and PlaybackState.ACTION_SKIP_TO_NEXT) == 0L
        // Play/pause counts as available when any one of the three play or pause actions is
        // present.
        val playPauseLocked =
            (actions and (PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or
                PlaybackState.ACTION_PAUSE)) == 0L
        val seekLocked = (actions and PlaybackState.ACTION_SEEK_TO) == 0L

        return PlaybackEvent(
            packageName, sessionId, state.state,
            state.position, state.playbackSpeed, when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> state.isActive
                // Before API 31, these playback states count as active.
                else -> when (state.state) {
                    STATE_PLAYING, STATE_FAST_FORWARDING, STATE_REWINDING, STATE_BUFFERING, STATE_CONNECTING,
                    STATE_SKIPPING_TO_PREVIOUS, STATE_SKIPPING_TO_NEXT, STATE_SKIPPING_TO_QUEUE_ITEM -> true
                    else -> false
                }
            }, state.customActions, ControlsLock(
                prevLocked,
                playPauseLocked,
                nextLocked,
                seekLocked
            )
        )
    }

    /**
     * Event data is read back from the current controller rather than taken from the callback
     * arguments.
     */
    private val controllerCallback = object: MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            super.onMetadataChanged(metadata)
            controller?.let { current ->
                current.metadata?.let {
                    events.metadata()
                        .send(createMetadataEvent(current.packageName, sessionId, it))
                }
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            super.onPlaybackStateChanged(state)
            controller?.let { current ->
                current.playbackState?.let {
                    events.playback().send(
                        createPlaybackEvent(
                            current.packageName, sessionId, it
                        )
                    )
                }
            }
            // A session that stops being active triggers reselection, which may move to another
            // active session or lose the session altogether.
            if (state != null) {
                val active = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> state.isActive
                    else -> when (state.state) {
                        STATE_PLAYING, STATE_FAST_FORWARDING, STATE_REWINDING, STATE_BUFFERING, STATE_CONNECTING,
                        STATE_SKIPPING_TO_PREVIOUS, STATE_SKIPPING_TO_NEXT, STATE_SKIPPING_TO_QUEUE_ITEM -> true
                        else -> false
                    }
                }
                if (!active)
                    updateSession(targetPackage, null)
            }
        }

        override fun onSessionDestroyed() {
            super.onSessionDestroyed()
            updateSession(targetPackage, null)
        }
    }

    /**
     * Runs on the timer thread, so the check is posted to the main thread before it touches
     * controller state.
     */
    private inner class PlaybackPoller: TimerTask() {
        override fun run() {
            context.mainThreadHandler.post {
                // Update the session if it is no longer active.
                if (controller?.playbackState?.let {
                    when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> it.isActive
                        else -> when (it.state) {
                            STATE_PLAYING, STATE_FAST_FORWARDING, STATE_REWINDING, STATE_BUFFERING, STATE_CONNECTING,
                            STATE_SKIPPING_TO_PREVIOUS, STATE_SKIPPING_TO_NEXT, STATE_SKIPPING_TO_QUEUE_ITEM -> true
                            else -> false
                        }
                    }
                } != true)
                    updateSession(targetPackage, null)
            }
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so the field is cleared for startPolling to create
     * a new one.
     */
    private fun cancelTimer() {
        pollTimer?.cancel()
        pollTimer = null
    }

    /**
     * A second call detaches first, so the listener is registered only once. The first selection
     * happens right away rather than waiting for the poll.
     */
    fun attach(targetPackage: String?) {
        if (listening)
            detach()

        this.targetPackage = targetPackage
        sessionManager.addOnActiveSessionsChangedListener(sessionsListener, null)
        updateSession(this.targetPackage, null)

        startPolling()

        listening = true
    }

    fun detach() {
        releaseController()
        targetPackage = null
        sessionManager.removeOnActiveSessionsChangedListener(sessionsListener)

        cancelTimer()
        listening = false
    }

    private fun releaseController() {
        controller?.unregisterCallback(controllerCallback)
        controller = null
        resources = null
    }

    private fun updateSession(
        packageName: String?, controllers: List<MediaController>?
    ) {
        // The callback is unregistered first, so the old session cannot send events after the
        // switch.
        controller?.let { releaseController() }

        // Null controllers means the reselection was not driven by the listener, so the active
        // sessions are queried.
        val list = controllers ?: sessionManager.getActiveSessions(null)

        // With a target package, the first session of that package is taken whether it is active
        // or not. Otherwise the first active session wins, falling back to the first one listed:
        // for [A paused, B playing] B is chosen, and for [A paused, B paused] A is.
        controller = when {
            packageName != null -> list.firstOrNull { it.packageName == packageName }
            else -> list.filter {
                it.playbackState?.let { state ->
                    when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> state.isActive
                        else -> when (state.state) {
                            STATE_PLAYING, STATE_FAST_FORWARDING, STATE_REWINDING, STATE_BUFFERING, STATE_CONNECTING,
                            STATE_SKIPPING_TO_PREVIOUS, STATE_SKIPPING_TO_NEXT, STATE_SKIPPING_TO_QUEUE_ITEM -> true
                            else -> false
                        }
                    }
                } ?: false
            }.firstOrNull() ?: list.firstOrNull()
        }

        // Without a controller, a session event holding only the sessionId is sent.
        val current = controller
        if (current != null)
            resources = context.packageManager
                .getResourcesForApplication(current.packageName)
        else
            events.session().send(SessionEvent(sessionId))

        // The current state is sent at once because the callback only reports later changes; the
        // callback is registered last.
        current?.let { current ->
            current.metadata?.let { events.metadata()
                .send(createMetadataEvent(current.packageName, sessionId, it))
            }
            current.playbackState?.let { events.playback()
                .send(createPlaybackEvent(current.packageName, sessionId, it))
            }
            current.registerCallback(controllerCallback)
        }
    }

    /**
     * Transport calls go to the current controller and are dropped when none is selected.
     */
    fun play() {
        controller?.transportControls?.play()
    }

    fun skipToNext() {
        controller?.transportControls?.skipToNext()
    }

    fun skipToPrevious() {
        controller?.transportControls?.skipToPrevious()
    }

    fun pause() {
        controller?.transportControls?.pause()
    }

    fun sendCustomAction(action: String) {
        controller?.transportControls?.sendCustomAction(action, null)
    }

    private fun createMetadataEvent(
        packageName: String, sessionId: Int, metadata: MediaMetadata
    ): MetadataEvent {
        // Album art is preferred over general art, and the chosen bitmap is encoded by
        // IconPainter.
        val artwork = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)?:
            metadata.getBitmap(MediaMetadata.METADATA_KEY_ART)

        // The Elvis operator binds tighter than !=, so artworkExists is (album art URI or art URI)
        // != null, or artwork != null.
        return MetadataEvent(
            packageName, sessionId, metadata.getString(MediaMetadata.METADATA_KEY_ARTIST),
            metadata.getString(MediaMetadata.METADATA_KEY_ALBUM),
            metadata.getString(MediaMetadata.METADATA_KEY_TITLE),
            artwork?.let { IconPainter.encode(it) },
            metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)?:
            metadata.getString(MediaMetadata.METADATA_KEY_ART_URI) != null
                    || artwork != null, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION)
        )
    }

    fun seekTo(pos: Long) {
        controller?.transportControls?.seekTo(pos)
    }

    /**
     * Starts a timer only when none exists; the first check runs after one second, then once every
     * second.
     */
    fun startPolling() {
        if (pollTimer == null) {
            pollTimer = Timer()
            pollTimer!!.schedule(PlaybackPoller(), 1000L, 1000L)
        }
    }
}
