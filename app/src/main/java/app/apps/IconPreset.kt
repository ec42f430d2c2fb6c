/*
 * Sizes follow from density: 640 dpi is 4 times 160, so 48 dp makes 192 pixels; likewise 144 and
 * 96.
 */
package app.apps

import android.util.DisplayMetrics

/**
 * The icon renderings: a square of size pixels, drawn from the icon's drawable for density dpi
 * (a 48 dp icon at that density).
 */
enum class IconPreset(val size: Int, val density: Int) {
    DEFAULT(192, DisplayMetrics.DENSITY_XXXHIGH),
    PRESET(144, DisplayMetrics.DENSITY_XXHIGH),
    LIST(96, DisplayMetrics.DENSITY_XHIGH)
}
