/*
 * Passes a TelephonyCallback through unchanged, with no copy or wrapper object created.
 */
package app.device

import android.telephony.TelephonyCallback

/**
 * wrap hands back the callback it is given, so the object registered with TelephonyManager is the
 * same one later unregistered.
 */
object CallbackUtil {
    fun wrap(callback: TelephonyCallback): TelephonyCallback = callback
}
