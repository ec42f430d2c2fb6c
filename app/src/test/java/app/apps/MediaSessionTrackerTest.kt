/*
 * Drives the media session tracker through a Robolectric MainActivity's Flutter method channel and
 * records what it streams on the metadata, playback and session event channels. Each test installs
 * fake packages whose MediaControllers are listed by the session manager's shadow, then attaches
 * with session id 7. It then changes a controller's state or metadata and idles the main looper,
 * so the tracker's posted events reach the listeners. Transport-control calls are captured by a
 * proxy that stands in for each controller's session binder and logs into calls. The activity is
 * destroyed after every test.
 */
package app.apps

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import com.example.car_launcher.METHODS
import com.example.car_launcher.MainActivity
import com.example.car_launcher.createMainActivity
import com.example.car_launcher.dart
import com.example.car_launcher.idleMain
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MediaSessionTrackerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Controllers added to this shadow are the sessions the tracker can see and choose from.
     */
    private val manager = shadowOf(app.getSystemService(MediaSessionManager::class.java))
    private val activity: ActivityController<MainActivity> = createMainActivity()
    /**
     * Each listener list collects, in order, every event that Dart would receive on that channel.
     */
    private val metadata = activity.dart.listen("com.example.car_launcher/MediaMetadata")
    private val playback = activity.dart.listen("com.example.car_launcher/MediaPlayback")
    private val sessions = activity.dart.listen("com.example.car_launcher/MediaSession")
    /** What the sessions' transport controls were sent, as "package call [arguments]". */
    private val calls = ArrayList<String>()

    /** Destroying the activity detaches its trackers and stops their timers. */
    @After
    fun destroy() { activity.destroy() }

    /**
     * Position is always 5000 ms, and actions default to none, so every control is locked unless a
     * test passes actions.
     */
    private fun state(state: Int, actions: Long = 0, speed: Float = 1f) =
        PlaybackState.Builder().setState(state, 5000, speed).setActions(actions)

    /** A real session of an installed package, listed by the session manager. */
    private fun session(packageName: String, state: PlaybackState.Builder): MediaController {
        shadowOf(app.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().also { info -> info.packageName = packageName }
        })
        val controller = MediaSession(app, packageName).controller
        val binder = Class.forName("android.media.session.ISessionController")
        // The proxy returns null for every call. It ignores methods whose name contains "allback",
        // so only transport controls are logged, and it drops the first argument so the log shows
        // only the call's own arguments.
        ReflectionHelpers.setField(controller, "mSessionBinder", Proxy.newProxyInstance(binder.classLoader, arrayOf(binder)) { _, method, args ->
            if ("allback" !in method.name) calls += "$packageName ${method.name} ${args.drop(1)}"; null
        })
        // The package name set here is what the tracker reports as packageName in its events.
        shadowOf(controller).setPackageName(packageName)
        shadowOf(controller).setPlaybackState(state.build())
        // Listing the controller with the manager is what makes it visible to attach and to later
        // picks.
        manager.addController(controller)
        return controller
    }

    /**
     * A null targetPackage lets the tracker pick a session itself; session id 7 is echoed back in
     * every event.
     */
    private fun attach(targetPackage: String?) =
        activity.dart.invokeMethod(METHODS, "attach", mapOf("sessionId" to 7, "targetPackage" to targetPackage))

    /**
     * Every other call is addressed to the same session id 7 that attach used.
     */
    private fun call(method: String, vararg args: Pair<String, Any>) =
        activity.dart.invokeMethod(METHODS, method, mapOf("sessionId" to 7, *args))

    @Test
    fun followsAndControlsASessionFromTheStart() {
        val music = session("com.music", state(PlaybackState.STATE_PLAYING, PlaybackState.ACTION_PLAY or PlaybackState.ACTION_SEEK_TO)
            .addCustomAction("like", "Like", android.R.drawable.star_on))
        shadowOf(music).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Title")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist").putString(MediaMetadata.METADATA_KEY_ALBUM, "Album")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 180000)
            .putBitmap(MediaMetadata.METADATA_KEY_ART, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)).build())
        attach(null)

        // single() proves that attaching to an existing session sends its current metadata exactly
        // once.
        val event = metadata.single() as Map<*, *>
        assertEquals(listOf("com.music", 7, "Title", "Artist", "Album", 180000L, true),
            listOf("packageName", "sessionId", "title", "artist", "album", "duration", "artworkExists").map { event[it] })
        // The artwork bytes decode to the 2-pixel-wide bitmap set as METADATA_KEY_ART.
        assertEquals(2, (event["artwork"] as ByteArray).let { BitmapFactory.decodeByteArray(it, 0, it.size).width })
        // State 3 is STATE_PLAYING and speed arrives as a double. ACTION_PLAY unlocks play/pause
        // and ACTION_SEEK_TO unlocks seek, while previous and next stay locked. The custom action
        // is keyed by its action string, and its icon is named by the resource entry name.
        assertEquals(listOf(mapOf("packageName" to "com.music", "sessionId" to 7, "state" to 3, "position" to 5000L,
            "speed" to 1.0, "isActive" to true,
            "actions" to mapOf("like" to mapOf("name" to "Like", "action" to "like", "resource" to "star_on")),
            "controlsLock" to mapOf("prevLocked" to true, "playPauseLocked" to false, "nextLocked" to true, "seekLocked" to false))),
            playback)

        call("play"); call("pause"); call("skipToNext"); call("skipToPrevious")
        call("seekTo", "pos" to 42); call("sendCustomAction", "action" to "like")
        // skipToNext and skipToPrevious reach the controller as next and previous, and
        // sendCustomAction is sent with a null second argument.
        assertEquals(listOf("com.music play []", "com.music pause []", "com.music next []", "com.music previous []",
            "com.music seekTo [42]", "com.music sendCustomAction [like, null]"), calls)

        // Removing every controller sends a session event holding only the id.
        manager.clearControllers()
        assertEquals(listOf(mapOf("sessionId" to 7)), sessions)
        call("detach")
        session("com.radio", state(PlaybackState.STATE_PLAYING))
        // After detach, a new playing session adds no playback or session events, so both lists
        // keep one entry.
        assertEquals(listOf(1, 1), listOf(playback.size, sessions.size))
    }

    /**
     * This is the package of the latest playback event, which is the session the tracker now
     * follows.
     */
    private fun picked() = (playback.last() as Map<*, *>)["packageName"]

    @Test
    fun picksTheNamedPackageElseTheFirstActiveElseTheFirstListed() {
        // This session is listed first but paused, so it wins only when named or when no listed
        // session is active.
        session("com.paused", state(PlaybackState.STATE_PAUSED))
        val first = session("com.first", state(PlaybackState.STATE_PLAYING))
        val second = session("com.second", state(PlaybackState.STATE_BUFFERING))
        // With no target, the first active session in list order is chosen, which is com.first
        // ahead of the buffering com.second.
        attach(null)
        assertEquals("com.first", picked())
        attach("com.second")
        assertEquals("com.second", picked())
        attach("com.paused")
        assertEquals("com.paused", picked())
        // A package with no session produces the id-only session event instead of a pick.
        attach("com.none")
        assertEquals(mapOf("sessionId" to 7), sessions.last())
        shadowOf(first).setPlaybackState(state(PlaybackState.STATE_STOPPED).build())
        shadowOf(second).setPlaybackState(state(PlaybackState.STATE_ERROR).build())
        // With com.first stopped and com.second in error, neither is active, so the first listed
        // session, com.paused, is chosen.
        attach(null)
        assertEquals("com.paused", picked())
    }

    @Test
    fun locksTheControlsWhoseActionIsMissingAndSendsSpeed0As1() {
        val music = session("com.music", state(PlaybackState.STATE_PLAYING))
        attach(null)
        // Pushes a new playback state through the controller's callback and runs the posted work.
        // It returns the speed followed by the lock flags in the order prevLocked,
        // playPauseLocked, nextLocked, seekLocked.
        fun send(actions: Long, speed: Float): List<Any?> {
            shadowOf(music).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PLAYING, actions, speed).build())
            idleMain()
            val event = playback.last() as Map<*, *>
            return listOf(event["speed"]) + (event["controlsLock"] as Map<*, *>).values
        }
        // Speed 0 is reported as 1.0, and with no actions all four controls are locked.
        assertEquals(listOf(1.0, true, true, true, true), send(0, 0f))
        assertEquals(listOf(2.0, false, false, false, false), send(PlaybackState.ACTION_SKIP_TO_PREVIOUS or
            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SEEK_TO, 2f))
        // ACTION_PAUSE alone unlocks play/pause and leaves previous, next and seek locked.
        assertEquals(listOf(1.0, true, false, true, true), send(PlaybackState.ACTION_PAUSE, 1f))
    }

    @Test
    fun countsTheStatesThatPlaybackStateCallsActiveBeforeAndroid12() {
        val music = session("com.music", state(PlaybackState.STATE_PLAYING))
        attach(null)
        // SDK_INT is lowered to R only after attach, so every state change below is judged on the
        // path taken before Android 12.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        for (code in PlaybackState.STATE_NONE..PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM) {
            shadowOf(music).executeOnPlaybackStateChanged(state(code).build())
            idleMain()
            // Each code from STATE_NONE to STATE_SKIPPING_TO_QUEUE_ITEM must be reported active
            // exactly when PlaybackState's own isActive says so.
            assertEquals("state $code", state(code).build().isActive, (playback.last() as Map<*, *>)["isActive"])
        }
    }

    @Test
    fun prefersAlbumArtToArt() {
        val music = session("com.music", state(PlaybackState.STATE_PLAYING))
        attach(null)
        // Each bitmap key gets a bitmap whose width is its index plus 1, and each URI key gets a
        // content URI. The decoded width therefore tells which key supplied the artwork.
        fun send(vararg keys: String): List<Any?> {
            val builder = MediaMetadata.Builder()
            keys.forEachIndexed { size, key ->
                if (key.endsWith("URI")) builder.putString(key, "content://art")
                else builder.putBitmap(key, Bitmap.createBitmap(size + 1, 1, Bitmap.Config.ARGB_8888))
            }
            shadowOf(music).executeOnMetadataChanged(builder.build())
            idleMain()
            val event = metadata.last() as Map<*, *>
            val artwork = event["artwork"] as ByteArray?
            return listOf(artwork?.let { BitmapFactory.decodeByteArray(it, 0, it.size).width }, event["artworkExists"])
        }
        // ART gets width 1 and ALBUM_ART width 2, so a width of 2 shows that album art wins when
        // both are present.
        assertEquals(listOf(2, true), send(MediaMetadata.METADATA_KEY_ART, MediaMetadata.METADATA_KEY_ALBUM_ART))
        assertEquals(listOf(null, false), send())
        // A URI alone sends no bytes but still marks the artwork as existing.
        assertEquals(listOf(null, true), send(MediaMetadata.METADATA_KEY_ART_URI))
    }

    @Test
    fun picksAgainWhenItsSessionTurnsInactive() {
        val first = session("com.first", state(PlaybackState.STATE_PLAYING))
        session("com.second", state(PlaybackState.STATE_PLAYING))
        attach(null)
        shadowOf(first).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED).build())
        idleMain()
        // Pausing the followed session sends its paused state (2), and then a new pick of the
        // still-playing com.second (3).
        assertEquals(listOf("com.first" to 3, "com.first" to 2, "com.second" to 3),
            playback.map { (it as Map<*, *>).let { event -> event["packageName"] to event["state"] } })
        shadowOf(first).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PLAYING).build())
        idleMain()
        call("play")
        // Once it has switched, the tracker stays on com.second. com.first playing again sends no
        // event, and play reaches com.second.
        assertEquals(listOf(3, "com.second play []"), listOf(playback.size, calls.last()))
    }
}
