/*
 * Holds one pending Dart method result and answers it with null on whichever comes first, a
 * broadcast or a matching activity result. setCallback must run before the chooser is launched,
 * and register must run before broadcasts can arrive.
 */
package app.apps

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

// Completes the pending callback when a component is chosen or the chooser activity returns.
class ChooserReceiver(private val context: Context): BroadcastReceiver(), PluginRegistry.ActivityResultListener {
    var pendingCallback: MethodChannel.Result?= null

    fun register() {
        context.registerReceiver(
            this, IntentFilter("android.intent.extra.CHOSEN_COMPONENT")
        )
    }

    fun unregister() {
        context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        pendingCallback?.success(null)
        // Cleared so that a second signal for the same chooser cannot answer the result twice.
        pendingCallback = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when (requestCode) {
            // Other request codes return false and are left to other listeners.
            17062003 -> {
                pendingCallback?.success(null)
                pendingCallback = null
                true
            }
            else -> false
        }
    }

    fun setCallback(callback: MethodChannel.Result) {
        pendingCallback = callback
    }
}
