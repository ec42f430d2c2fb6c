/*
 * Streams network status to Dart on the Connectivity channel. The monitor implementation is chosen
 * by SDK level: Q and R use one, and S through TIRAMISU use another, while any other level throws
 * when the handler is built. onListen sends the current network info at once. After
 * startListening, each status change goes to the sink until stopListening.
 */
package app.apps

import android.content.Context
import android.os.Build
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class ConnectivityHandler(private val context: Context, messenger: BinaryMessenger)
  : EventChannel.StreamHandler {
    private var sink: EventChannel.EventSink? = null
    private var callback: ui.display.NetworkListener? = null
    private val provider: ui.display.NetworkMonitor = when (Build.VERSION.SDK_INT) {
        Build.VERSION_CODES.Q -> app.connectivity.NetworkStateMonitor(context)
        Build.VERSION_CODES.R -> app.connectivity.NetworkStateMonitor(context)
        Build.VERSION_CODES.S -> app.system.NetworkStatusMonitor(context)
        Build.VERSION_CODES.S_V2 -> app.system.NetworkStatusMonitor(context)
        Build.VERSION_CODES.TIRAMISU -> app.system.NetworkStatusMonitor(context)
        else -> throw RuntimeException("Unsupported Android version: ${Build.VERSION.SDK_INT}")
    }

    init {
    EventChannel(messenger, "com.example.car_launcher/Connectivity")
        .setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        this.sink = sink
        sink?.success(provider.getNetworkInfo())
    }

    override fun onCancel(arguments: Any?) {
        this.sink = null
    }

    fun startListening() {
        // Status maps are forwarded only while a listener is attached; changes that arrive with no
        // sink are lost.
        this.callback = object : ui.display.NetworkListener {
            override fun onStatusChanged(context: Context, status: HashMap<String, Int>) {
                sink?.success(status)
            }
        }
        this.provider.start(callback!!)
    }

    fun stopListening() {
        this.provider.stop()
    }
}
