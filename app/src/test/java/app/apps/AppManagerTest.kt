/*
 * Checks AppManager under Robolectric, both through an activity's Methods channel and directly on
 * an instance built on a bare DartExecutor. Helpers add packages to the shadow package manager and
 * LauncherApps, create installer sessions, and reduce each installer event to one string of type,
 * package, label, progress and status. Listeners are attached before the actions they should see,
 * and idleMain runs the main looper so that events posted there arrive before the asserts.
 */
package app.apps

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageInstaller.EXTRA_STATUS
import android.content.pm.PackageInstaller.SessionParams
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import com.example.car_launcher.METHODS
import com.example.car_launcher.createMainActivity
import com.example.car_launcher.dart
import com.example.car_launcher.idleMain
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Every installed package gets this lastUpdateTime, so the update check compares against it.
 */
private const val TIME = 1_700_000_000_000L
private const val SESSIONS = "com.example.car_launcher/InstallerSession"

@RunWith(RobolectricTestRunner::class)
class AppManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val installer = context.packageManager.packageInstaller
    private val launcherApps = shadowOf(context.getSystemService(LauncherApps::class.java))
    private val user = Process.myUserHandle()

    /** Installs a package, with a launcher activity unless told otherwise. */
    private fun install(name: String, launcher: Boolean = true, enabled: Boolean = true, flags: Int = 0) = ApplicationInfo().let {
        // The label is the package name in upper case, so com.a shows as COM.A in the asserts.
        it.packageName = name; it.nonLocalizedLabel = name.uppercase(); it.enabled = enabled
        // FLAG_INSTALLED is always set; extra flags such as FLAG_SYSTEM are added to it.
        it.flags = ApplicationInfo.FLAG_INSTALLED or flags
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = name; applicationInfo = it; lastUpdateTime = TIME })
        launcherApps.addApplicationInfo(user, name, it)
        // Without a launcher activity a package is left out of getAllApps, as com.none shows.
        if (launcher) addLauncher(it)
    }

    private fun addLauncher(app: ApplicationInfo) {
        val activity = ActivityInfo().apply { packageName = app.packageName; name = "Main"; applicationInfo = app }
        // The LauncherActivityInfo constructor is not public, so it is called by reflection around
        // an internal info for the activity named Main.
        launcherApps.addActivity(user, ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java, from(Context::class.java, context),
            from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(activity, null, user))))
    }

    /**
     * The installer package defaults to com.store; null gives a session with no installer.
     */
    private fun session(app: String, by: String? = "com.store") = installer.createSession(
        SessionParams(SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(app); setInstallerPackageName(by); setAppLabel(app)
        })

    /**
     * For example "2 com.a A 0.5 1" is a progress change to 0.5 while installing: type
     * PROGRESS_CHANGED and state INSTALLING by ordinal.
     */
    private fun List<Any?>.brief() = map { (it as Map<*, *>).let { e -> "${e["type"]} ${e["packageName"]} ${e["label"]} ${e["progress"]} ${e["status"]}" } }

    /**
     * Calls a Methods method with named arguments and returns the reply's value.
     */
    private fun DartExecutor.call(method: String, vararg args: Pair<String, Any>) = invokeMethod(METHODS, method, mapOf(*args)).value

    /**
     * Drops the icon byte arrays so the rest of an app map can be compared with equals.
     */
    private fun Any?.plain() = (this as Map<*, *>).filterValues { it !is ByteArray }

    @Test
    fun listsFindsAndRefreshesApps() {
        // com.c is a system app and com.none has no launcher activity.
        install("com.a"); install("com.b"); install("com.c", flags = ApplicationInfo.FLAG_SYSTEM); install("com.none", launcher = false)
        // This app has a launcher activity, yet its package is absent from the expected set below.
        addLauncher(context.applicationInfo)
        val dart = createMainActivity().dart
        val apps = (dart.call("getAllApps") as List<*>).associateBy { (it as Map<*, *>)["packageName"] }
        assertEquals(setOf("com.a", "com.b", "com.c"), apps.keys)
        assertEquals(setOf("icon", "iconPreset", "iconList"), (apps["com.a"] as Map<*, *>).filterValues { it is ByteArray }.keys)
        val a = mapOf("userId" to 0, "label" to "COM.A", "packageName" to "com.a", "canDelete" to true, "lastUpdateTime" to TIME)
        // canDelete is true for com.a and false for the system app com.c.
        assertEquals(listOf(a, false), listOf(apps["com.a"].plain(), apps["com.c"].plain()["canDelete"]))
        assertEquals(a, dart.call("findAppDetails", "packageName" to "com.a").plain())
        // An unknown package answers null rather than failing.
        assertEquals(null, dart.call("findAppDetails", "packageName" to "com.gone"))

        // com.a's known time equals its lastUpdateTime, com.b's is one millisecond older, and
        // com.c is not passed at all.
        val updated = dart.call("getAppsUpdatedSince", "lastUpdateTimes" to mapOf("com.a" to TIME, "com.b" to TIME - 1)) as List<*>
        // Only com.a comes back without an icon, so apps unchanged since their known time are
        // listed without icons, while older or unknown entries get them.
        assertEquals(mapOf("com.a" to false, "com.b" to true, "com.c" to true),
            updated.associate { (it as Map<*, *>).let { app -> app["packageName"] to app.containsKey("icon") } })
    }

    @Test
    fun reportsPackageEvents() {
        install("com.a")
        val dart = createMainActivity().dart
        val events = dart.listen("com.example.car_launcher/Packages")
        fun send(action: String, name: String = "com.a", replacing: Boolean = false) =
            context.sendBroadcast(Intent(action, Uri.parse("package:$name")).putExtra(Intent.EXTRA_REPLACING, replacing))
        // Sent in order: add, replacing add, replacing remove, plain remove, then an add of this
        // app's own package.
        send(Intent.ACTION_PACKAGE_ADDED); send(Intent.ACTION_PACKAGE_ADDED, replacing = true)
        send(Intent.ACTION_PACKAGE_REMOVED, replacing = true); send(Intent.ACTION_PACKAGE_REMOVED)
        send(Intent.ACTION_PACKAGE_ADDED, context.packageName)
        idleMain()
        // Expected are ADDED (0) with COM.A, UPDATED (2) for the replacing add, REMOVED (1)
        // without app info, and no event for the replacing remove or for this app's own package.
        assertEquals(listOf(0 to "COM.A", 2 to "COM.A", 1 to null),
            events.map { (it as Map<*, *>).let { e -> e["action"] to (e["appInfo"] as Map<*, *>?)?.get("label") } })
    }

    @Test
    fun reportsInstallerSessions() {
        // com.a is new: it has no launcher activity until it is installed.
        install("com.store")
        val dart = createMainActivity().dart
        val events = dart.listen(SESSIONS)
        // Idling after each step delivers the events in step order.
        val id = session("com.a").also { idleMain() }
        installer.updateSessionAppLabel(id, "A").also { idleMain() }
        shadowOf(installer).setSessionProgress(id, 0.5f)
        installer.openSession(id).commit(IntentWaiter().createIntentSender())
        val failed = session("com.a").also { installer.openSession(it) }
        shadowOf(installer).setSessionFails(failed)
        idleMain()
        // Session 99 does not exist, so it is answered as finished with state UNKNOWN and the
        // requested name in the package field.
        dart.call("updateSessions", "sessions" to mapOf(99 to "req"))
        // In order: created, label changed, progress 0.5, finished installed at 1.0, then the
        // second session created and finished failed, then the unknown session.
        assertEquals(listOf("0 com.a com.a 0.0 1", "1 com.a A 0.0 1", "2 com.a A 0.5 1", "3 com.a A 1.0 2",
            "0 com.a com.a 0.0 1", "3 com.a com.a 1.0 3", "3 req null 1.0 0"), events.brief())
    }

    @Test
    fun filtersSessionsByALaunchableInstallerAndCachesIt() {
        install("com.store"); install("com.a"); install("com.off", enabled = false); install("com.none", launcher = false)
        addLauncher(context.applicationInfo)
        // A bare executor drives AppManager directly, with all packages in place before it is
        // built.
        val dart = DartExecutor()
        val manager = AppManager(context, dart)
        val events = dart.listen(SESSIONS)
        val passing = session("com.a")
        val disabled = session("com.a", "com.off")
        // Rejected: no installer, an installer without a launcher activity, a session for this
        // app's own package, and a disabled installer.
        val rejected = listOf(session("com.a", null), session("com.a", "com.none"), session(context.packageName), disabled)
        // Sessions are numbered 1 for passing, 2 for disabled and 3 to 5 for the rest, so each
        // name r plus id shows which event is which.
        manager.updateSessions((listOf(passing) + rejected).associateWith { "r$it" })
        // com.off is now installed enabled, yet its session is still rejected in the second call,
        // which shows the installer verdict is kept from the first call.
        install("com.off")
        // The passing session turns inactive and is then answered like a rejected one.
        installer.getSessionInfo(passing)!!.active = false
        manager.updateSessions(listOf(disabled, passing).associateWith { "r$it" })
        // Only r1 gets a progress event, labelled com.a and installing; rejected sessions come
        // back as finished with no label and state UNKNOWN, first r3, r4, r5 and r2, then r2 and
        // r1.
        assertEquals(listOf("2 r1 com.a 0.0 1") + listOf(3, 4, 5, 2, 2, 1).map { "3 r$it null 1.0 0" }, events.brief())
    }

    @Test
    fun installsAPackageFile() {
        val dart = createMainActivity().dart
        // 3000 bytes gives the copy a known length.
        val file = File(context.cacheDir, "app.apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        // Plays the system's part: sends the commit's status to the session's IntentSender.
        var status = PackageInstaller.STATUS_FAILURE
        // The session callback runs on its own looper, so it can send the status while the main
        // thread is still inside installPackage.
        val system = HandlerThread("system").apply { start() }
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}; override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}; override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) {
                // An abandoned session is gone and has no status to send.
                val session = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(installer), "sessions")[sessionId] ?: return
                // The session's status receiver is read from the shadow by reflection and sent
                // whatever status the test currently sets.
                val sender = ReflectionHelpers.getField<IntentSender>(Shadow.extract(session), "statusReceiver")
                sender.target.send(0, Intent().putExtra(EXTRA_STATUS, status), null, null, null, null, null)
            }
        }, Handler(system.looper))
        val install = { dart.call("installPackage", "filename" to file.path) }
        // status starts as STATUS_FAILURE, so the first install answers false.
        assertEquals(false, install())
        // From here each commit reports success.
        status = PackageInstaller.STATUS_SUCCESS
        // A file that can't be read abandons its session and fails.
        assertEquals(false, dart.call("installPackage", "filename" to File(context.cacheDir, "gone.apk").path))
        // The restart posted for a second later never runs: the main looper is not idled again.
        assertEquals(true, install())
        // Stops the helper thread's looper.
        system.quit()
    }

    @Test
    fun uninstallRepliesFromTheDeleteObserver() {
        val dart = createMainActivity().dart
        // Robolectric's package manager can't take deletePackageVersioned: the call stops there.
        val error = assertThrows(UnsupportedOperationException::class.java) { dart.call("uninstallPackage", "packageName" to "com.a") }
        assertTrue(error.message!!.contains("deletePackageVersioned"))
        // A direct instance checks the delete observer without the package manager call.
        val manager = AppManager(context, DartExecutor())
        // The observer is called on a binder thread; the replies wait for the main thread.
        val replies = listOf(PackageManager.DELETE_SUCCEEDED, PackageManager.DELETE_FAILED_INTERNAL_ERROR).map { code ->
            DartExecutor.Reply().also { Thread { manager.DeleteObserver(it).onPackageDeleted("com.a", code, null) }.apply { start(); join() } }
        }
        // Neither reply has been sent yet, because both are posted to the main thread.
        assertEquals(listOf(false, false), replies.map { it.replied })
        idleMain()
        // DELETE_SUCCEEDED answers true and any other code false.
        assertEquals(listOf(true, false), replies.map { it.value })
    }

    @Test
    fun copyStreamChecksTheLength() {
        val manager = AppManager(context, DartExecutor())
        val bytes = ByteArray(3000) { it.toByte() }
        fun copy(expected: Long) = ByteArrayOutputStream().also { manager.copyStream(bytes.inputStream(), it, expected) }.toByteArray()
        assertArrayEquals(bytes, copy(3000))
        // An expected length of -1 copies everything with no length check.
        assertArrayEquals(bytes, copy(-1))
        // 2048 copies exactly the first 2048 bytes.
        assertArrayEquals(bytes.copyOf(2048), copy(2048))
        // 3001, more than the stream holds, throws IllegalStateException, and so does 1500,
        // although 2048 succeeds.
        listOf(3001L, 1500L).forEach { assertThrows(IllegalStateException::class.java) { copy(it) } }
    }
}
