// Stand-in for Flutter's FlutterActivity (Flutter's embedding is not served here): an Activity
// that makes a FlutterEngine, shows its surface view and hands the engine to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        // The real FlutterActivity shows a FlutterView, not a bare SurfaceView.
        setContentView(FrameLayout(this).apply { addView(flutterEngine.surfaceView) })
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
