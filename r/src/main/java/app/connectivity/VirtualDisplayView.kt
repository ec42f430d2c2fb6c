/*
 * Shows the content of a separate virtual display inside this view's layout. The display is
 * created from the surface callback without a surface of its own, and its content is reparented
 * under a container layer beneath this SurfaceView. Content size and offset come from setSize and
 * setPosition and drive the layout params. Once the display exists and the view is attached, each
 * change is also reported to the input method manager and the window session. onReady and
 * bindPackage callbacks registered before the display exists are held and fired once from
 * surfaceCreated. Motion and back-key input is injected with the virtual display's id, and release
 * or finalize removes the layer, the display and the pending bindings.
 */
package app.connectivity

import ui.display.AppView
import ui.display.ViewRequest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.RemoteException
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceControl
import android.view.SurfaceHolder
import android.view.SurfaceSession
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import callback.BiCallback
import callback.PackageCallback

@SuppressLint("ViewConstructor")
class VirtualDisplayView(context: Context, private val request: ViewRequest) : SurfaceView(context), AppView {

    private var currentPackageName: String? = null
    /**
     * Toggled by show and setScalingFactor; while true, updateLayoutParams adds one pixel to each
     * side, so consecutive toggles alternate the requested size.
     */
    private var layoutFlipped = false
    private val surfaceCallback = SurfaceCallback()
    /**
     * Multiplies the base density dpi to give the virtual display's density; init replaces this
     * default with the request's factor.
     */
    private var scalingFactor: Double = 1.0
    /**
     * Content size and offset in parent pixels, kept as doubles; layout rounds the size up and the
     * offset down.
     */
    private var contentWidth: Double = 0.0
    private var contentHeight: Double = 0.0
    private var offsetX: Double = 0.0
    private var offsetY: Double = 0.0
    private var viewId: Int = request.viewId()
    private var touchEnabled: Boolean = false
    /**
     * Has no initializer, so init must assign it; setCropRect stores the given Rect object itself.
     */
    private var cropRect: Rect
    /**
     * Held when onReady is called before the display exists; surfaceCreated invokes and clears it
     * after the first successful creation.
     */
    private var readyCallback: BiCallback? = null
    /**
     * Set together with pendingPackageName by bindPackage; fired and cleared after the first
     * successful display creation, or cleared by tearDown.
     */
    private var eventCallback: PackageCallback? = null
    private var pendingPackageName: String = ""

    private val inputMethodManager = context.getSystemService(InputMethodManager::class.java)

    private val windowManagerService = WindowManagerGlobal.getWindowManagerService()

    /**
     * One transaction object is reused to show and reparent the container layer; each use calls
     * apply.
     */
    private val transaction = SurfaceControl.Transaction()

    private var virtualDisplay: VirtualDisplay? = null
    // Container layer the virtual display's content is reparented to.
    private var surfaceControl: SurfaceControl? = null


    /**
     * The callback is added before any surface exists. setSize only updates layout here,
     * because reportDisplayLocation is a no-op until the display exists.
     */
    init {
        holder.addCallback(surfaceCallback)
        // cropRect is declared without a value, so it is assigned here before setSize touches the
        // layout.
        cropRect = Rect()
        scalingFactor = request.scalingFactor()
        setSize(request.width(), request.height())
    }


    /**
     * Only logs and leaves the size unchanged; it compares against the default display's real
     * metrics, e.g. a 1200x3000 request on a 1080x2400 screen logs the warning.
     */
    private fun warnIfOversized(width: Int, height: Int) {
        val display = context.getSystemService(WindowManager::class.java).defaultDisplay
        val displayMetrics = DisplayMetrics()
        display.getRealMetrics(displayMetrics)
        if (height > displayMetrics.heightPixels || width > displayMetrics.widthPixels){
            Log.w("AppView", "Creating a virtual display of size: [" +
                "$width, " +
                "$height] may result in problems(https://github.com/flutter/flutter/issues/2897)." +
                "It is larger than the device screen size: [" +
                "${displayMetrics.widthPixels}, " +
                "${displayMetrics.heightPixels}]."
            )
        }
    }

    private val baseDisplayDensity: Int
        get() {
            val metrics = context.resources.displayMetrics
            return metrics.densityDpi
        }

    /**
     * Location reports need both a created display and an attached view, because they use the
     * view's window.
     */
    private val isReady: Boolean
        get() = virtualDisplay != null && isAttachedToWindow

    override fun getCurrentPackageName(): String? {
        return currentPackageName
    }

    override fun setCurrentPackageName(pkg: String?) {
        currentPackageName = pkg
    }

    override fun getViewId(): Int {
        return viewId
    }

    private val scaledDisplayDensity: Int
        get() {
            val baseDensity = baseDisplayDensity
            // Rounded down: 440 dpi at factor 0.75 gives 330, and 420 dpi at 0.5 gives 210.
            return Math.floor(baseDensity * scalingFactor).toInt()
        }

    /**
     * Id of the [virtualDisplay]'s display, or -1 when there is none.
     */
    override fun getDisplayId(): Int {
        // Both the VirtualDisplay and its Display are checked, so callers get -1 rather than an
        // exception before creation.
        val d = virtualDisplay
        if (d != null) {
            val embeddedDisplay = d.display
            if (embeddedDisplay != null) {
                return embeddedDisplay.displayId
            }
        }
        return -1
    }

    fun getTouchEnabled(): Boolean {
        return touchEnabled
    }

    fun setTouchEnabled(enable: Boolean) {
        touchEnabled = enable
    }

    override fun getTouchOffsetX(): Float {
        return offsetX.toFloat()
    }

    override fun getTouchOffsetY(): Float {
        return offsetY.toFloat()
    }

    fun getPhysicalRect(): Rect {
        // Offsets round down and sizes round up, so offset 10.6 with width 100.2 gives left 10 and
        // right 111, covering the partly filled pixels.
        val left: Int = Math.floor(offsetX).toInt()
        val top: Int = Math.floor(offsetY).toInt()
        val width: Int = Math.ceil(contentWidth).toInt()
        val height: Int = Math.ceil(contentHeight).toInt()
        return Rect(left, top, left + width, top + height)
    }

    fun getCropRect(): Rect {
        return cropRect
    }

    fun setCropRect(cropRect: Rect) {
        this.cropRect = cropRect
    }

    fun setViewId(id: Int) {
        viewId = id
    }

    fun getScalingFactor(): Double {
        return scalingFactor
    }
    
    /** Returns a matrix which maps from the floating platform view's ([0, 0, width, height]) space to
     * task's ([left, top, right, bottom]) space. */
    private val screenToTaskMatrix: Matrix
        get() {
            // Starts from this view's own transform and then shifts by the content offset; with an
            // identity transform and offset (50, 80), the point (0, 0) maps to (50, 80).
            val touchTransformationMatrix = Matrix()
            touchTransformationMatrix.set(matrix)
            touchTransformationMatrix.postTranslate(offsetX.toFloat(), offsetY.toFloat())
            return touchTransformationMatrix
        }

    /**
     * Creates the [VirtualDisplay] and reparents its content under this view's surface.
     */
    private fun initVirtualDisplay(session: SurfaceSession) {
        // check throws IllegalStateException on a second call; surfaceCreated only calls this
        // while virtualDisplay is null.
        check(virtualDisplay == null) { "Trying to initialize for the second time." }
        // Uses the view's laid-out size at surface creation, not contentWidth or contentHeight;
        // surfaceChanged later resizes to the surface size.
        val width = width
        val height = height

        // Own-content-only keeps other displays from being mirrored onto it, public lets other
        // apps show windows there, and destroy-content-on-removal removes its content when the
        // display goes away.
        val flags = (DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                or DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                or DisplayManager.VIRTUAL_DISPLAY_FLAG_DESTROY_CONTENT_ON_REMOVAL)

        val displayManager = context.getSystemService(DisplayManager::class.java)
        // The surface argument is null, so the content reaches the screen only through the layer
        // reparenting below; the identity hash keeps the names of different instances apart.
        virtualDisplay = displayManager.createVirtualDisplay(
            "AppViewVirtualDisplay@" + System.identityHashCode(this),
            width,
            height,
            scaledDisplayDensity,
            null,
            flags
        )
        // On failure no layer is created; the pending callbacks stay set and the next
        // surfaceCreated tries again.
        if (virtualDisplay == null) {
            Log.e("AppView", "Failed to initialize AppView")
            return
        }
        val displayId = virtualDisplay!!.display.displayId
        // A container layer parented to this SurfaceView's own layer, so whatever is reparented
        // under it is drawn within this view's surface hierarchy.
        surfaceControl = SurfaceControl.Builder(session)
            .setContainerLayer()
            .setParent(getSurfaceControl())
            .setName("AppViewVirtualDisplay")
            .build()

        try {
            // Moves the display's content under the container layer and tells the window manager
            // not to override that display's info; remote failures become runtime exceptions.
            WindowManagerGlobal.getWindowSession()
                .reparentDisplayContent(window, surfaceControl, displayId)
            windowManagerService.dontOverrideDisplayInfo(displayId)
        } catch (e: RemoteException) {
            throw e.rethrowAsRuntimeException()
        }
        // Everything in place? We can show the surface.
        transaction.show(surfaceControl).apply()
    }

    private fun updateLayoutParams() {
        // Size rounded up, plus one pixel while the layout is flipped
        val orientationDependantWidth: Int =
            Math.ceil(contentWidth).toInt() + if (layoutFlipped) 1 else 0
        // For example, contentHeight 599.2 gives 600, or 601 while flipped.
        val orientationDependantHeight: Int =
            Math.ceil(contentHeight).toInt() + if (layoutFlipped) 1 else 0
        // Margins round down the same way as getPhysicalRect, so the view's left and top match
        // that rect.
        val leftMargin: Int = Math.floor(offsetX).toInt()
        val topMargin: Int = Math.floor(offsetY).toInt()

        warnIfOversized(orientationDependantWidth, orientationDependantHeight)
        invalidate()
        // Resize and move this view to the content bounds
        var params = layoutParams
        // Any other params type, including null before the view is added, is replaced by new
        // FrameLayout params, and the fields below are then set on it.
        if (params !is FrameLayout.LayoutParams){
            params = FrameLayout.LayoutParams(orientationDependantWidth, orientationDependantHeight)
        }
        params.width = orientationDependantWidth
        params.height = orientationDependantHeight
        params.leftMargin = leftMargin
        params.topMargin = topMargin
        // Assigning layoutParams again requests a new layout even though the same object was
        // changed in place.
        layoutParams = params
    }

    private fun tearDown() {
        // Removed first, so later surface events from this holder cannot re-show or re-report the
        // display during or after teardown.
        holder.removeCallback(surfaceCallback)
        // We no longer need this.
        surfaceControl?.let {
            // Reparenting to null detaches the container layer, and the display content under it,
            // from this view's surface.
            transaction.reparent(it, null).apply()
            surfaceControl = null
        }

        virtualDisplay?.let {
            // Only if we haven't destroyed it yet, clean up.
            clearActivityView()
            // clearActivityView reads virtualDisplay, so it must run before release and the null
            // assignment; a second tearDown skips this block.
            it.release()
            virtualDisplay = null
        }
        eventCallback = null
        // Dropping the pending binding means a later surface cannot fire it.
        pendingPackageName = ""
    }

    private fun clearActivityView() {
        // Without a display this returns early; otherwise it reports a null matrix for the display
        // id, replacing the earlier location report.
        val embeddedDisplay = virtualDisplay ?: return
        val inputMethodDisplayId = embeddedDisplay.display.displayId
        inputMethodManager.reportActivityView(inputMethodDisplayId, null)
    }

    private fun reportDisplayLocation() {
        if (isReady) {
            try {
                val displayId = virtualDisplay!!.display.displayId
                // The input method manager gets the view-to-task matrix, and the window session
                // gets the floored offset, both keyed by the virtual display id.
                inputMethodManager.reportActivityView(displayId, screenToTaskMatrix)
                WindowManagerGlobal.getWindowSession().updateDisplayContentLocation(
                    window, Math.floor(offsetX).toInt(), Math.floor(offsetY).toInt(), displayId
                )
            } catch (e: RemoteException) {
                throw e.rethrowAsRuntimeException()
            }
        }
    }

    /**
     * The offset is stored at once; the location report does nothing until isReady, but the layout
     * params always update.
     */
    override fun setPosition(x: Double, y: Double) {
        offsetX = x
        offsetY = y
        reportDisplayLocation()
        updateLayoutParams()
    }

    override fun hide() {
        // The display is switched off but kept; show and surfaceCreated switch it back on.
        virtualDisplay?.setDisplayState(false)
        visibility = View.GONE
    }

    override fun sendMotionEvent(event: MotionEvent) {
        val display = virtualDisplay ?: return
        // Overwrites the display id of the caller's own event, so the window manager routes it to
        // the virtual display; without a display the event is dropped.
        event.displayId = display.display.displayId
        windowManagerService.injectInputAfterTransactionsApplied(event, 0)
    }

    override fun setSize(x: Double, y: Double) {
        contentWidth = x
        contentHeight = y
        reportDisplayLocation()
        updateLayoutParams()
    }

    override fun bindPackage(packageName: String, callback: PackageCallback) {
        // If not ready yet, bind when surface is created. Otherwise, let's do it now
        eventCallback = callback
        pendingPackageName = packageName
        // When the display already exists, the callback fires now; the stored callback and package
        // remain until tearDown, because surfaceCreated clears them only on first creation.
        if (virtualDisplay != null){
            callback.onDisplayReady(getViewId(), getDisplayId(), packageName)
        }
    }

    fun finalize() {
        // Runs the same teardown as release; a second call finds no layer or display left to
        // release.
        tearDown()
    }

    override fun sendBackKey() {
        val display = virtualDisplay ?: return
        val id = display.display.displayId
        InputManager.getInstance().apply {
            // A down event and then an up event, each stamped with the current uptime and the
            // virtual display id, are injected asynchronously, so neither call waits for delivery.
            injectInputEvent(keyEventFactory.buildKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, id), InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
            injectInputEvent(keyEventFactory.buildKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, id), InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
        }
    }

    override fun show() {
        virtualDisplay?.setDisplayState(true)
        visibility = View.VISIBLE
        // Toggle the extra pixel added to the layout size.
        layoutFlipped = !layoutFlipped
        // The flip makes the requested size differ by one pixel from the last pass, so each show
        // changes the layout size.
        updateLayoutParams()
        reportDisplayLocation()
    }

    override fun onReady(callback: BiCallback) {
        // Only one deferred callback is kept; a second call before the display exists replaces the
        // first.
        if (virtualDisplay != null){
            callback.invoke(getViewId(), this)
        } else {
            readyCallback = callback
        }
    }

    private inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {

            // If we are re-launching this surface for some reason, we shouldn't init again.
            if (virtualDisplay == null){
                val surfaceSession = SurfaceSession()
                initVirtualDisplay(surfaceSession)
                // Callbacks fire only after a successful creation; on failure they stay pending
                // for the next surfaceCreated.
                if (virtualDisplay != null){
                    readyCallback?.invoke(getViewId(), this@VirtualDisplayView)
                    readyCallback = null
                    eventCallback?.apply {
                        // initVirtualDisplay has already read the display's id, so bound listeners
                        // receive a real id here rather than -1.
                        onDisplayReady(getViewId(), getDisplayId(), pendingPackageName)
                    }
                    eventCallback = null
                    pendingPackageName = ""
                }
            } else {
                // Instead of creating a second display, the existing container layer is moved
                // under the view's current SurfaceControl.
                transaction.reparent(surfaceControl, getSurfaceControl()).apply()
            }
            // Runs on both paths: turns the display back on after surfaceDestroyed turned it off,
            // and reports the location again.
            virtualDisplay?.setDisplayState(true)
            reportDisplayLocation()
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // Follows the surface's pixel size rather than contentWidth or contentHeight, and
            // reapplies the scaled density; it is ignored before the display exists.
            virtualDisplay?.resize(width, height, scaledDisplayDensity)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // The display and the layer are kept, so a recreated surface reuses them through the
            // reparent path.
            virtualDisplay?.setDisplayState(false)
            clearActivityView()
        }
    }

    override fun release() {
        tearDown()
    }

    override fun setScalingFactor(factor: Double) {
        // Exact equality: an unchanged factor skips the flip, the density write and the layout.
        if (scalingFactor == factor){
            return
        }
        layoutFlipped = !layoutFlipped
        scalingFactor = factor
        // Forces the new density on this view's display for the current user, e.g. 440 dpi at
        // factor 0.75 forces 330.
        val userId = ActivityManager.getService().currentUser.id
        windowManagerService.setForcedDisplayDensityForUser(getDisplayId(), scaledDisplayDensity, userId)
        updateLayoutParams()
    }

    /**
     * Manually built [KeyEvent] for the key code path.
     */
    class KeyEventFactory {

        fun buildKeyEvent(action: Int, keyCode: Int, virtualDisplayId: Int): KeyEvent {
            val now = SystemClock.uptimeMillis()
            val flags = KeyEvent.FLAG_FROM_SYSTEM or KeyEvent.FLAG_VIRTUAL_HARD_KEY

            // Down and event time are both now, followed by action, key code, zero repeat and meta
            // state, the virtual keyboard device, zero scan code, the flags and the keyboard
            // source.
            val virtualDisplayKeyEvent = KeyEvent(
                now,
                now,
                action,
                keyCode,
                0,
                0,
                KeyCharacterMap.VIRTUAL_KEYBOARD,
                0,
                flags,
                InputDevice.SOURCE_KEYBOARD
            )
            virtualDisplayKeyEvent.displayId = virtualDisplayId
            return virtualDisplayKeyEvent
        }
    }

    companion object {

        /**
         * It holds no state, so one instance is shared by every view.
         */
        private val keyEventFactory = KeyEventFactory()
    }


}
