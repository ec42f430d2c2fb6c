/*
 * Engine setup creates every handler inside super.onCreate, before any lifecycle override uses the
 * lateinit fields. Each release from Q to TIRAMISU gets its own launcher, view factory, window
 * listener, hotspot, home-role and surface classes. Methods calls pass through one dispatcher that
 * maps names to those objects and sends Unit as null. Platform views go through the host, which
 * builds them with the factory, hands them to the launcher once ready, and scales Dart's logical
 * sizes, offsets and touches to pixels. onDestroy stops what setup started before calling super.
 */
package com.example.car_launcher

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.apps.ActivityLifecycleHandler
import app.apps.AppManager
import app.apps.ChooserReceiver
import app.apps.ConnectivityHandler
import app.apps.HomeButtonHandler
import app.apps.MediaEvents
import app.apps.MediaSessionTracker
import app.apps.TimeFormatHandler
import app.apps.VirtualDisplayStatusHandler
import app.apps.WifiStateHelper
import callback.BiCallback
import callback.PackageCallback
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import mirror.display.VirtualDisplayPlugin
import ui.display.AppView
import ui.display.BaseLauncher
import ui.display.HotspotController
import ui.display.LauncherController
import ui.display.SurfaceCallback
import ui.display.ViewFactory
import ui.display.ViewRequest
import ui.display.WindowListener

/**
 * The home activity: creates the handlers with the engine's messenger, picks each release's
 * variants by SDK_INT, and joins the Dart side's calls on com.example.car_launcher/Methods to them.
 */
class MainActivity : FlutterActivity() {
    private lateinit var appManager: AppManager
    private lateinit var lifecycleHandler: ActivityLifecycleHandler
    private lateinit var homeButtonHandler: HomeButtonHandler
    private lateinit var timeFormatHandler: TimeFormatHandler
    private lateinit var statusHandler: VirtualDisplayStatusHandler
    private lateinit var connectivityHandler: ConnectivityHandler
    private lateinit var wifiStateHelper: WifiStateHelper
    private lateinit var chooserReceiver: ChooserReceiver
    private lateinit var mediaEvents: MediaEvents
    /**
     * One tracker per sessionId from the Dart side: created on attach, removed on detach, and all
     * remaining ones detached in onDestroy.
     */
    private val mediaTrackers = HashMap<Int, MediaSessionTracker>()
    private lateinit var launcher: BaseLauncher
    private lateinit var viewFactory: ViewFactory
    private lateinit var windowListener: WindowListener
    private lateinit var hotspot: HotspotController
    private lateinit var homeRole: LauncherController
    private lateinit var surfaceCallback: SurfaceCallback
    private lateinit var plugin: VirtualDisplayPlugin
    /**
     * Keyed by platform view id; filled by the host's create and emptied by dispose, while offset,
     * resize and touch look views up here rather than through the launcher.
     */
    private val views = HashMap<Int, AppView>()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor
        // registerReceivers pairs with unregisterReceivers in onDestroy; startListening and
        // stopListening, and register and unregister below, pair the same way.
        appManager = AppManager(this, messenger).also { it.registerReceivers() }
        lifecycleHandler = ActivityLifecycleHandler(this, messenger)
        homeButtonHandler = HomeButtonHandler(messenger)
        timeFormatHandler = TimeFormatHandler(this, messenger).also { it.startListening() }
        statusHandler = VirtualDisplayStatusHandler(messenger)
        connectivityHandler = ConnectivityHandler(this, messenger).also { it.startListening() }
        wifiStateHelper = WifiStateHelper(this)
        chooserReceiver = ChooserReceiver(this).also { it.register() }
        mediaEvents = MediaEvents(messenger)

        // A crash on a display is reported for the view that shows it, on the main thread as the channels want.
        val crashCallback = BiCallback { packageName, displayId ->
            runOnUiThread {
                // The display id must arrive as an Int or the cast throws; a display with no view
                // is reported as view -1, so the status still goes out. A crash on display 5,
                // shown by view 7, is sent for view 7.
                val viewId = launcher.getAppViewByDisplayId(displayId as Int)?.getViewId() ?: -1
                // The last two flags mark a crash as (false, true); the launcher's package events
                // below send (launched, false).
                statusHandler.sendStatus(viewId, packageName as String, false, true)
            }
        }
        val surfaceView = flutterEngine.surfaceView
        // Only Q, R, S, S_V2 and TIRAMISU are listed; any older or newer release throws here,
        // inside onCreate, so the activity cannot start.
        when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q -> {
                launcher = app.appview.DisplayAppLauncher(this)
                viewFactory = app.connectivity.EmbeddedViewFactory(this)
                windowListener = app.appview.ImmersiveWindowHandler(this, crashCallback)
                hotspot = app.appview.HotspotManager(this)
                homeRole = app.connectivity.HomeRoleManager(this)
                surfaceCallback = app.appview.TransparentSurfaceCallback(surfaceView)
            }
            Build.VERSION_CODES.R -> {
                launcher = app.connectivity.MultiDisplayLauncher(this)
                viewFactory = app.connectivity.EmbeddedViewFactory(this)
                windowListener = app.connectivity.WindowWatcher(this, crashCallback)
                hotspot = app.connectivity.HotspotManager(this)
                homeRole = app.connectivity.HomeRoleManager(this)
                surfaceCallback = app.connectivity.OverlaySurfaceCallback(surfaceView)
            }
            // These three releases share one set of classes.
            Build.VERSION_CODES.S, Build.VERSION_CODES.S_V2, Build.VERSION_CODES.TIRAMISU -> {
                launcher = app.system.DisplayTaskLauncher(this)
                viewFactory = app.system.AppViewFactory(this)
                windowListener = app.system.SecureWindowController(this, crashCallback)
                hotspot = app.system.HotspotManager(this)
                homeRole = app.system.HomeRoleManager(this)
                surfaceCallback = app.system.OverlaySurfaceCallback(surfaceView)
            }
            else -> throw RuntimeException("Unsupported Android version: ${Build.VERSION.SDK_INT}")
        }
        // onDisplayReady does nothing here; views reach the launcher through the host's onReady
        // instead.
        launcher.listener = object : PackageCallback {
            override fun onDisplayReady(viewId: Int, displayId: Int, packageName: String) {}

            override fun onPackageEvent(id: Int, packageName: String, launched: Boolean) {
                // Launch and stop events carry the crash flag false, with the id as the launcher
                // gives it.
                statusHandler.sendStatus(id, packageName, launched, false)
            }
        }
        // Called only after the listener is assigned; onRelease undoes it in onDestroy.
        launcher.onReset()
        hotspot.startMonitoring()
        // This handler sets the hotspot callbacks only while the Dart side listens.
        EventChannel(messenger, "com.example.car_launcher/Hotspot").setStreamHandler(HotspotEvents())
        // The host is detached again at the start of onDestroy, before the launcher is released.
        plugin = VirtualDisplayPlugin(messenger).also { it.setHost(Host()) }
        // Installed last, after every field the dispatcher reads has been assigned.
        MethodChannel(messenger, "com.example.car_launcher/Methods").setMethodCallHandler(::onMethodCall)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // windowListener is assigned by configureFlutterEngine, which runs inside super.onCreate;
        // using it before that call would hit an uninitialized lateinit.
        windowListener.onWindowCreated(window)
    }

    override fun onStart() {
        super.onStart()
        lifecycleHandler.onStarted()
    }

    override fun onResume() {
        super.onResume()
        // In every lifecycle step the lifecycle handler hears the event before the window
        // listener.
        lifecycleHandler.onResumed()
        windowListener.onWindowResumed(window)
    }

    override fun onPause() {
        super.onPause()
        lifecycleHandler.onPaused()
        windowListener.onWindowPaused(window)
    }

    override fun onStop() {
        super.onStop()
        lifecycleHandler.onStopped()
        windowListener.onWindowStopped(window)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        windowListener.onWindowAttached(window)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        windowListener.onWindowDetached(window)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        windowListener.onWindowFocusChanged(window, hasFocus)
        // Focus loss reaches only onWindowFocusChanged; a gain also triggers onWindowFocused.
        if (hasFocus) windowListener.onWindowFocused(window)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents delivered to the running instance go to the home button handler.
        homeButtonHandler.handleIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The chooser receiver gets first claim; only results it does not take reach
        // FlutterActivity.
        if (!chooserReceiver.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // The window listener is told first and super.onDestroy runs last, so the teardown calls
        // below still run while the engine is attached.
        windowListener.onWindowDestroyed(window)
        plugin.setHost(null)
        // Trackers the Dart side never detached are detached here.
        mediaTrackers.values.forEach { it.detach() }
        hotspot.stopMonitoring()
        launcher.onRelease()
        chooserReceiver.unregister()
        connectivityHandler.stopListening()
        timeFormatHandler.stopListening()
        appManager.unregisterReceivers()
        super.onDestroy()
    }

    /** A plain dispatch: the method is named as the Kotlin function, its arguments come as a map. */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Non-map arguments become an empty map, so calls without arguments work; a required key
        // that is missing then fails its cast. For example, findAppDetails without packageName
        // throws on the String cast.
        val args = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
        // Null unless the map holds an Int; attach then throws on !!, while the other media calls
        // find no tracker and answer null.
        val sessionId = args["sessionId"] as? Int
        // Each branch yields the value to send; branches that answer later or answer themselves
        // return early, so the final success call is skipped for them.
        val value: Any? = when (call.method) {
            "getAllApps" -> appManager.getAllApps()
            "findAppDetails" -> appManager.findAppDetails(args["packageName"] as String)
            "getAppsUpdatedSince" -> @Suppress("UNCHECKED_CAST") appManager.getAppsUpdatedSince(args["lastUpdateTimes"] as Map<String, Number>)
            "updateSessions" -> @Suppress("UNCHECKED_CAST") appManager.updateSessions(args["sessions"] as Map<Int, String>)
            "installPackage" -> appManager.installPackage(args["filename"] as String)
            "uninstallPackage" -> return appManager.uninstallPackage(args["packageName"] as String, result)
            "is24Hour" -> timeFormatHandler.is24Hour()
            "set24Hour" -> timeFormatHandler.set24Hour(args["value"] as Boolean)
            "isWifiEnabled" -> wifiStateHelper.isWifiEnabled()
            "setWifiEnabled" -> wifiStateHelper.setWifiEnabled(args["value"] as Boolean)
            "isWifiChangeAllowed" -> wifiStateHelper.isWifiChangeAllowed(this)
            "attach" -> mediaTrackers.getOrPut(sessionId!!) { MediaSessionTracker(this, sessionId, mediaEvents) }
                .attach(args["targetPackage"] as String?)
            "detach" -> mediaTrackers.remove(sessionId)?.detach()
            "play" -> mediaTrackers[sessionId]?.play()
            "pause" -> mediaTrackers[sessionId]?.pause()
            "skipToNext" -> mediaTrackers[sessionId]?.skipToNext()
            "skipToPrevious" -> mediaTrackers[sessionId]?.skipToPrevious()
            "seekTo" -> mediaTrackers[sessionId]?.seekTo((args["pos"] as Number).toLong())
            "sendCustomAction" -> mediaTrackers[sessionId]?.sendCustomAction(args["action"] as String)
            "isPackageSupported" -> launcher.isPackageSupported(args["packageName"] as String)
            "onAppStarted" -> launcher.onAppStarted(args["id"] as Int, args["packageName"] as String)
            "onAppProgress" -> launcher.onAppProgress(args["id"] as Int, args["packageName"] as String, args["progress"] as Double)
            "show" -> launcher.getAppViewById(args["id"] as Int)?.show()
            "hide" -> launcher.getAppViewById(args["id"] as Int)?.hide()
            "sendBackKey" -> launcher.getAppViewById(args["id"] as Int)?.sendBackKey()
            "isApEnabled" -> hotspot.isApEnabled()
            "startHotspot" -> hotspot.startHotspot()
            "stopHotspot" -> hotspot.stopHotspot()
            "getSsid" -> hotspot.getSsid()
            "setSsid" -> hotspot.setSsid(args["value"] as String)
            "getPassword" -> hotspot.getPassword()
            "setPassword" -> hotspot.setPassword(args["value"] as String)
            "setUse24GhzBand" -> hotspot.setUse24GhzBand(args["value"] as Boolean)
            "isReady" -> hotspot.isReady()
            "isDefaultLauncher" -> homeRole.isDefaultLauncher()
            "setDefaultLauncher" -> homeRole.setDefaultLauncher(args["value"] as Boolean)
            "setCallback" -> return showChooser(result)
            else -> return result.notImplemented()
        }
        // Unit from a method with no result is sent as null, as is a null from a missing tracker
        // or view; set24Hour answers null, is24Hour a Boolean.
        result.success(if (value == Unit) null else value)
    }

    /** Keeps the result for ChooserReceiver, which completes it when a home app is chosen. */
    private fun showChooser(result: MethodChannel.Result) {
        // The result is stored before the chooser opens, so it is in place whenever a choice comes
        // back.
        chooserReceiver.setCallback(result)
        // FLAG_MUTABLE lets the system fill in the chosen component; FLAG_UPDATE_CURRENT with
        // request code 0 reuses one PendingIntent across calls and updates its extras.
        val chosen = PendingIntent.getBroadcast(
            this, 0, Intent("android.intent.extra.CHOSEN_COMPONENT").setPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        // The chooser lists the activities that answer the home intent.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // The result comes back through onActivityResult, where the chooser receiver gets first
        // claim.
        @Suppress("DEPRECATION")
        startActivityForResult(Intent.createChooser(home, null, chosen.intentSender), 17062003)
    }

    /** Reports the hotspot controller's two callbacks while the Dart side listens. */
    private inner class HotspotEvents : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            // Each callback writes to this listen's sink; a later onListen replaces both, and
            // onCancel clears them with null.
            hotspot.setServiceStateCallback { events?.success(mapOf("ready" to it)) }
            hotspot.setWifiApStateCallback { events?.success(mapOf("apEnabled" to it)) }
        }

        override fun onCancel(arguments: Any?) {
            hotspot.setServiceStateCallback(null)
            hotspot.setWifiApStateCallback(null)
        }
    }

    /** Puts the platform views of vd/views on the release's views and launcher. */
    private inner class Host : VirtualDisplayPlugin.VirtualDisplayHost {
        /**
         * A getter read on every use; at density 2.0 a logical 320 becomes 640 pixels.
         */
        private val density get() = resources.displayMetrics.density.toDouble()
        /**
         * Looked up on each use; views are added to and removed from the activity's content frame
         * directly.
         */
        private val content get() = findViewById<ViewGroup>(android.R.id.content)

        override fun create(request: VirtualDisplayPlugin.VirtualDisplayViewCreationRequest?, callback: (Int) -> Unit) {
            // A null request throws here, and the callback is never called.
            val creation = request!!
            val view = viewFactory.create(object : ViewRequest {
                override fun viewId() = creation.viewId
                // Width and height go in pixels: logical 320 by 200 at density 2.0 gives 640 by
                // 400, while the scale passes through unchanged.
                override fun width() = creation.logicalWidth * density
                override fun height() = creation.logicalHeight * density
                override fun scalingFactor() = creation.scale
            })
            // The view is stored and laid out at once, but reaches the launcher only when it
            // reports ready; until then offset, resize and touch already find it.
            views[creation.viewId] = view
            content.addView(view as View)
            // create is answered only from here, with the id the view reports, so a view that
            // never becomes ready leaves the call unanswered.
            view.onReady { id, readyView ->
                launcher.addAppView(id as Int, readyView as AppView)
                callback(id)
            }
        }

        override fun offset(request: VirtualDisplayPlugin.VirtualDisplayViewOffsetRequest?) {
            // An unknown id is ignored; left and top are scaled by density like the size.
            views[request!!.viewId]?.setPosition(request.left * density, request.top * density)
        }

        override fun resize(request: VirtualDisplayPlugin.VirtualDisplayViewResizeRequest?, callback: (Double, Double) -> Unit) {
            // Unlike offset, touch and dispose, a resize for an unknown id throws.
            val view = views[request!!.viewId] ?: throw IllegalStateException("No view with id ${request.viewId}")
            view.setSize(request.newLogicalWidth * density, request.newLogicalHeight * density)
            // The callback gets the logical size, not the pixel size just set.
            callback(request.newLogicalWidth, request.newLogicalHeight)
        }

        override fun dispose(id: Int) {
            // Disposing an id twice, or one never created, returns without effect.
            val view = views.remove(id) ?: return
            // Out of the launcher first: it finds the view's display entry by the display the view still has.
            launcher.removeAppView(id)
            view.release()
            content.removeView(view as View)
        }

        override fun touch(request: PlatformViewsChannel.PlatformViewTouch?) {
            val touch = request!!
            // Touches for an id not in the map are dropped.
            val view = views[touch.viewId] ?: return
            // Each pointer's properties arrive as a list whose first two items are the pointer id
            // and tool type.
            val properties = (touch.rawPointerPropertiesList as List<*>).map {
                val fields = it as List<*>
                MotionEvent.PointerProperties().apply { id = fields[0] as Int; toolType = fields[1] as Int }
            }
            // The Dart side sends logical coordinates, scaled here to pixels like the view's size.
            val scale = density.toFloat()
            // Each pointer's coordinates arrive as nine doubles in this fixed order; orientation,
            // pressure and size are kept, while the tool and touch axes and x and y are scaled, so
            // x 10.0 at density 2.5 becomes 25.0.
            val coords = (touch.rawPointerCoords as List<*>).map {
                val fields = (it as List<*>).map { field -> (field as Double).toFloat() }
                MotionEvent.PointerCoords().apply {
                    orientation = fields[0]; pressure = fields[1]; size = fields[2]
                    toolMajor = fields[3] * scale; toolMinor = fields[4] * scale
                    touchMajor = fields[5] * scale; touchMinor = fields[6] * scale
                    x = fields[7] * scale; y = fields[8] * scale
                }
            }
            // Times, action, pointer count, states, precisions, device, edge flags, source and
            // flags pass through as the Dart side sent them.
            val event = MotionEvent.obtain(
                touch.downTime.toLong(), touch.eventTime.toLong(), touch.action, touch.pointerCount,
                properties.toTypedArray(), coords.toTypedArray(), touch.metaState, touch.buttonState,
                touch.xPrecision, touch.yPrecision, touch.deviceId, touch.edgeFlags, touch.source, touch.flags
            )
            // offsetLocation adds the view's touch offsets to every pointer's x and y before
            // delivery.
            event.offsetLocation(view.touchOffsetX, view.touchOffsetY)
            view.sendMotionEvent(event)
        }
    }
}
