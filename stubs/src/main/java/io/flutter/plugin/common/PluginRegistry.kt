// Stand-in for Flutter's PluginRegistry (Flutter's embedding is not served here): the listener
// of activity results.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
