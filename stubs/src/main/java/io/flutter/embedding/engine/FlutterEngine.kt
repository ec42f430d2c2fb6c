// Stand-in for Flutter's FlutterEngine (Flutter's embedding is not served here): it holds the
// messenger and the surface view that Flutter would render into. It runs no Dart code and draws nothing.
package io.flutter.embedding.engine

import android.content.Context
import android.view.SurfaceView
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    /**
     * The real FlutterEngine has no surface view.
     */
    val surfaceView = SurfaceView(context)
}
