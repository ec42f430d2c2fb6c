package app.system

import android.telephony.TelephonyCallback

// Implements no listener interface, so it handles no events.
internal class CellularCallback : TelephonyCallback()
