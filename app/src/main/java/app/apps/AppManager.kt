/*
 * Bridges the Android package system to Flutter. It lists launchable apps as maps with labels and
 * rendered icons, installs and uninstalls packages, and streams package and installer-session
 * events over two EventChannels. The channels are set up at construction, but broadcasts and
 * session callbacks flow only between registerReceivers and unregisterReceivers.
 * getLauncherActivities feeds both getAllApps and getAppsUpdatedSince, and buildAppDetails is
 * shared by those, findAppDetails and the package receiver. The default icon painter is also
 * handed to SessionMonitor, so session icons are drawn with the same preset as default app icons.
 */
package app.apps

import android.app.ActivityManager
import android.app.ActivityThread
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageDeleteObserver2
import android.content.pm.LauncherApps
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.VersionedPackage
import android.os.Build
import android.os.Process
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.InputStream
import java.io.OutputStream

@Suppress("PrivatePropertyName", "DEPRECATION", "RedundantSuppression")
class AppManager(private val context: Context, messenger: BinaryMessenger) {
    /**
     * Each app icon is rendered once per preset, and each rendering goes out under its own key in
     * buildAppDetails.
     */
    private val defaultIconLoader = IconPainter(context, IconPreset.DEFAULT)
    private val presetIconLoader = IconPainter(context, IconPreset.PRESET)
    private val listIconLoader = IconPainter(context, IconPreset.LIST)
    /**
     * One object is both the broadcast receiver registered in registerReceivers and the stream
     * handler for the Packages channel, so broadcasts reach Dart through the sink it holds.
     */
    private val packageReceiver = PackageReceiver()
    private val installerSessionHandler = SessionMonitor(context, defaultIconLoader)

  init {
    // Setup app updates `EventChannel`
    EventChannel(messenger, "com.example.car_launcher/Packages")
      .setStreamHandler(packageReceiver)
    // Setup app installer session channel
    EventChannel(messenger, "com.example.car_launcher/InstallerSession")
      .setStreamHandler(installerSessionHandler)
  }

  /**
   * Produces one map per launchable package of the current user, each with all three icons
   * rendered, so the work grows with the number of apps.
   */
  fun getAllApps(): List<Map<String, Any?>> {
      val user = Process.myUserHandle()
      return this.getLauncherActivities().map { buildAppDetails(it.value, user.identifier) }
  }

  fun buildAppDetails(application: ApplicationInfo, user: Int): Map<String, Any?> {
      // Both lookups throw PackageManager.NameNotFoundException if the package has gone;
      // findAppDetails and the package receiver catch it, while getAllApps and getAppsUpdatedSince
      // let it propagate. canDelete is false for system apps.
      val resources = context.packageManager.getResourcesForApplication(application)
      val packageInfo = context.packageManager.getPackageInfo(application.packageName, 0)
      return mapOf(
          "userId" to user,
          "label" to application.loadLabel(context.packageManager),
          "packageName" to application.packageName,
          "canDelete" to !application.isSystemApp,
          "icon" to defaultIconLoader.renderResource(resources, application.iconRes),
          "iconPreset" to presetIconLoader.renderResource(resources, application.iconRes),
          "iconList" to listIconLoader.renderResource(resources, application.iconRes),
          "lastUpdateTime" to packageInfo.lastUpdateTime
      )
  }

  /**
   * Has the same keys as buildAppDetails minus the three icons, with lastUpdateTime taken from the
   * caller instead of PackageInfo.
   */
  fun buildLightAppDetails(application: ApplicationInfo, lastUpdateTime: Long, user: Int): Map<String, Any?> {
      return mapOf(
          "userId" to user,
          "label" to application.loadLabel(context.packageManager),
          "packageName" to application.packageName,
          "canDelete" to !application.isSystemApp,
          "lastUpdateTime" to lastUpdateTime
      )
  }

  fun findAppDetails(packageName: String): Map<String, Any?>? {
      val user = Process.myUserHandle().identifier
      // Returns null when LauncherApps does not know the package, or when the package disappears
      // before buildAppDetails reads it, since both raise NameNotFoundException inside this try.
      try {
          return buildAppDetails(context.getSystemService(LauncherApps::class.java).getApplicationInfo(packageName, 0, Process.myUserHandle()), user)
      }
      catch (e: PackageManager.NameNotFoundException) {
          return null
      }
  }

  fun uninstallPackage(packageName: String, result: MethodChannel.Result) {
      // Deletes through the hidden package manager binder for all users at any version code. The
      // reply to result is sent later by DeleteObserver, so the caller must not answer result
      // itself.
      ActivityThread.getPackageManager().deletePackageVersioned(
          VersionedPackage(packageName, PackageManager.VERSION_CODE_HIGHEST),
          DeleteObserver(result),
          ActivityManager.getCurrentUser(),
          PackageManager.DELETE_ALL_USERS
      )
  }

  // Launcher

  fun getLauncherActivities(): Map<String, ApplicationInfo> {
      val myUser = Process.myUserHandle()
      // Activities are first keyed per component and user, then filtered, then re-keyed by package
      // name. A package with several launcher activities collapses to one entry, because later
      // entries overwrite earlier ones under the same key and all hold that package's
      // ApplicationInfo. The launcher's own package is excluded.
      return context.getSystemService(LauncherApps::class.java)
          .getActivityList(null, myUser)
          .associateByTo(HashMap(), { ComponentKey(it.componentName, myUser) }, { it.applicationInfo })
          .filter { getLaunchIntent(it.value.packageName) != null }
          .filter { it.value.packageName != context.packageName }
          .mapKeys { it.value.packageName }
  }

  fun getLaunchIntent(packageName: String): Intent? {
      // Picks the first launcher activity of the package and returns null when it has none; the
      // intent is ACTION_MAIN with CATEGORY_LAUNCHER aimed at that component.
      val launchIntents = context.getSystemService(LauncherApps::class.java)
          .getActivityList(packageName, context.user)
      if (launchIntents.isNullOrEmpty()) {
          return null
      }

      return Intent(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_LAUNCHER)
          .setComponent(launchIntents[0].componentName)
  }

  // Installer

  fun installPackage(filename: String): Boolean {
      val installer = context.packageManager.packageInstaller
      val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
      // This is a full install that replaces an existing package without killing it. On Android S
      // and later, the session also asks for no user confirmation and uses the fast install
      // scenario.
      params.installFlags = params.installFlags.or(PackageManager.INSTALL_DONT_KILL_APP or PackageManager.INSTALL_REPLACE_EXISTING)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          params.requireUserAction = PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
          params.installScenario = PackageManager.INSTALL_SCENARIO_FAST
      }
      val session = installer.openSession(installer.createSession(params))

      var input: InputStream? = null
      var output: OutputStream? = null
      val file = File(filename)
      try {
          // The APK is written as one entry named "Package" from offset 0, with its length
          // declared up front; copyStream then checks that exactly that many bytes were copied,
          // and fsync flushes them before commit.
          output = session.openWrite("Package", 0, file.length())
          input = file.inputStream()
          copyStream(input, output, file.length())
          session.fsync(output)
      }
      catch (e: Exception) {
          // A failed copy abandons the session and reports failure. Errors from abandon itself are
          // ignored.
          Log.e("AppManager", e.toString())
          try {
              session.abandon()
          }
          catch (e: Throwable) {
              // ignore
          }
          return false
      }
      finally {
          // Both streams are closed on success and on failure; on failure this runs after the
          // session has been abandoned.
          output?.close()
          input?.close()
      }

      // The commit outcome arrives as an Intent sent to the waiter's IntentSender, and its
      // EXTRA_STATUS decides the return value. The session is closed right after commit.
      val waiter = IntentWaiter()
      session.commit(waiter.createIntentSender())
      session.close()

      val intent = waiter.takeIntent()!!
      val result = intent.extras.getInt(PackageInstaller.EXTRA_STATUS)
      // On success this schedules, 1000 ms later on the main thread, a restart of this app's own
      // launch activity as a new task, followed by process exit; true is returned before that
      // runs.
      if (result == PackageInstaller.STATUS_SUCCESS) {
          // Restart the launcher once it has been updated
          context.mainThreadHandler.postDelayed(Runnable {
              context.startActivity(Intent.makeRestartActivityTask(
                  context.packageManager
                      .getLaunchIntentForPackage(context.packageName)!!
                      .component))
              Runtime.getRuntime().exit(0)
          }, 1000)
          return true
      }
      else {
          val message = intent.extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE)
          Log.e("AppManager", "Failed update: $result $message")
          return false
      }
  }

  fun updateSessions(sessions: Map<Int, String>) {
      // Forwards the map of session id to string to SessionMonitor.reportSessions.
      installerSessionHandler.reportSessions(sessions)
  }

  // BroadcastReceivers

  fun registerReceivers() {
      // Package broadcasts carry a package: data URI, so the filter needs the "package" scheme to
      // match them. After the session callback is registered, existing sessions are scanned so
      // installs already running are reported too.
      val filter = IntentFilter()
      filter.addAction(Intent.ACTION_PACKAGE_ADDED)
      filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
      filter.addDataScheme("package")
      context.registerReceiver(packageReceiver, filter)
      context.packageManager.packageInstaller.registerSessionCallback(installerSessionHandler)
      installerSessionHandler.scanExistingSessions()
  }

  fun unregisterReceivers() {
      // Undoes registerReceivers; calling it without a prior registration makes unregisterReceiver
      // throw IllegalArgumentException.
      context.unregisterReceiver(packageReceiver)
      context.packageManager.packageInstaller.unregisterSessionCallback(installerSessionHandler)
  }

  /**
   * Returns every launchable app. Packages missing from lastUpdateTimes, or whose installed
   * lastUpdateTime differs, get full details with icons; the rest get the light map. Example:
   * stored 500 and installed 500 gives the light map, while stored 500 and installed 600 gives
   * full details.
   */
  fun getAppsUpdatedSince(lastUpdateTimes: Map<String, Number>): List<Map<String, Any?>> {
      val user = Process.myUserHandle().identifier
      return getLauncherActivities().map {
          val packageName = it.value.packageName
          if (!lastUpdateTimes.containsKey(packageName)) {
              return@map buildAppDetails(it.value, user)
          }
          // Stored times arrive as Int or Long, as the codec sized them, and are read as Long before
          // comparing with the installed lastUpdateTime.
          val lastUpdateTime = lastUpdateTimes[packageName]!!.toLong()
          if (lastUpdateTime == context.packageManager.getPackageInfo(packageName, 0).lastUpdateTime) {
              buildLightAppDetails(it.value, lastUpdateTime, user)
          }
          else {
              buildAppDetails(it.value, user)
          }
      }
  }

  // Helpers

  inner class DeleteObserver(private val result: MethodChannel.Result) : IPackageDeleteObserver2.Stub() {
      override fun onPackageDeleted(packageName: String?, returnCode: Int, msg: String?) {
          // Only success or failure is reported; the package name and message are dropped. The
          // observer runs on a binder thread, so the reply goes out on the main thread.
          context.mainThreadHandler.post { result.success(returnCode == PackageManager.DELETE_SUCCEEDED) }
      }

      override fun onUserActionRequired(intent: Intent?) {
      }
  }

  /**
   * Copies in 1024-byte chunks until end of stream or until at least expected bytes are written. A
   * negative expected copies everything, and expected 0 stops before the first write. Example:
   * expected 2500 writes 1024, 1024 and 452, then stops with total 2500. If expected is positive
   * and total differs from it, IllegalStateException is thrown.
   */
  fun copyStream(input: InputStream, output: OutputStream, expected: Long) {
      val buffer = ByteArray(1024)
      var total = 0L
      while (true) {
          val len = input.read(buffer)
          if (len == -1 || expected in 0..total) {
              break
          }
          output.write(buffer, 0, len)
          total += len
      }
      if (expected > 0 && expected != total) {
          throw IllegalStateException("expected != total")
      }
  }

    @Suppress("UNCHECKED_CAST")
    inner class PackageReceiver : BroadcastReceiver(), EventChannel.StreamHandler {
        /**
         * The sink is set by onListen and cleared by onCancel; while it is null, package events
         * are dropped.
         */
        private var sink: EventChannel.EventSink? = null

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            sink = events
        }

        override fun onCancel(arguments: Any?) {
            sink = null
        }

        override fun onReceive(context: Context, intent: Intent) {
            // Only added and removed broadcasts are handled; any other action returns early.
            var action = when (intent.action) {
                Intent.ACTION_PACKAGE_ADDED -> PackageEvent.ADDED
                Intent.ACTION_PACKAGE_REMOVED -> PackageEvent.REMOVED
                else -> PackageEvent.UNKNOWN
            }
            if (action == PackageEvent.UNKNOWN) {
                return
            }
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // On replacement, skip the removal and report the addition as an update
                if (action == PackageEvent.REMOVED) {
                    return
                }
                action = PackageEvent.UPDATED
            }
            // The data URI has the form package:<name>, so its scheme-specific part is the package
            // name.
            val packageName = intent.data!!.encodedSchemeSpecificPart
            if (packageName == context.packageName) {
                return
            }
            // The action is sent as the PackageEvent ordinal, so Dart decodes it by enum order.
            val event = hashMapOf<Any, Any?>(
                "action" to action.ordinal,
                "packageName" to packageName
            )
            // Added and updated events carry appInfo built by buildAppDetails; if the package is
            // gone by then, the event is still sent without it.
            if (action != PackageEvent.REMOVED) {
                try {
                    event["appInfo"] = buildAppDetails(
                        context.packageManager.getApplicationInfo(packageName, 0),
                        Process.myUserHandle().identifier
                    )
                }
                catch (e: PackageManager.NameNotFoundException) {
                }
            }
            sink?.success(event)
        }
    }
}
