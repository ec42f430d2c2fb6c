/*
 * Signals Dart over the HomeButton channel, with a null event, whenever a handled intent carries
 * CATEGORY_HOME.
 */
package app.apps

import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class HomeButtonHandler(messenger: BinaryMessenger) : EventChannel.StreamHandler {
  private var sink: EventChannel.EventSink? = null

  init {
    EventChannel(messenger, "com.example.car_launcher/HomeButton")
      .setStreamHandler(this)
  }

  override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
    this.sink = sink
  }

  override fun onCancel(arguments: Any?) {
    this.sink = null
  }

  fun handleIntent(intent: Intent) {
    // Intents without categories are ignored, and no event is sent when nothing listens.
    if (intent.categories == null) return
    if (intent.categories.contains(Intent.CATEGORY_HOME)) sink?.success(null)
  }
}
