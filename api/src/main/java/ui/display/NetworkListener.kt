/*
 * Receives each network status change as a map of named integers.
 */
package ui.display

import android.content.Context

interface NetworkListener {
    fun onStatusChanged(context: Context, status: HashMap<String, Int>)
}
