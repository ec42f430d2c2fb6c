/*
 * Draws an app icon into a square bitmap of preset.size over an opaque white background and
 * returns it as WebP bytes. renderResource loads a drawable from a resource ID at preset.density,
 * and renderBitmap scales a bitmap the caller already has. Both share the two paints and finish in
 * encode.
 */
package app.apps

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build

import java.io.ByteArrayOutputStream

class IconPainter(
    private val context: Context, private val preset: IconPreset
) {
    /**
     * Drawn over the whole canvas before the icon, so transparent pixels in the icon come out
     * white.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    /**
     * Filtering smooths the resampling when the source size differs from preset.size.
     */
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    fun renderResource(res: Resources, resId: Int): ByteArray {
        val img = Bitmap.createBitmap(preset.size, preset.size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(img)
        canvas.drawPaint(fillPaint)

        val icon = try {
            res.getDrawableForDensity(resId, preset.density, context.theme)
        } catch (e: Resources.NotFoundException) {
            // fall back to the system's default app icon
            Resources.getSystem()
                .getDrawableForDensity(
                    android.R.mipmap.sym_def_app_icon, preset.density, context.theme
                )
        }

        // With no drawable, the plain white square is still encoded; otherwise the bounds stretch
        // the drawable over the whole canvas.
        icon?.apply {
            setBounds(0, 0, canvas.width, canvas.height)
            isFilterBitmap = true
            draw(canvas)
        }

        return encode(img)
    }

    fun renderBitmap(maskedIcon: Bitmap): ByteArray? {
        // A recycled bitmap cannot be drawn, so null is returned and callers send no icon.
        if (maskedIcon.isRecycled) {
            return null
        }

        val image = maskedIcon.copy(Bitmap.Config.ARGB_8888, true)
        val img = Bitmap.createBitmap(preset.size, preset.size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(img)
        canvas.drawPaint(fillPaint)
        // The whole source maps onto the whole canvas: a 96x96 icon with a preset.size of 192 is
        // doubled on each axis, and a non-square source is stretched to square.
        canvas.drawBitmap(
            image,
            /* src= */ Rect(0, 0, image.width, image.height),
            /* dst= */ Rect(0, 0, canvas.width, canvas.height),
            /* paint= */ bitmapPaint
        )

        return encode(img)
    }


    companion object {
        fun encode(bmp: Bitmap): ByteArray {
            val stream = ByteArrayOutputStream()

            // Lossless WebP exists only from Android R; earlier versions get WebP at quality 100.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                bmp.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, stream)
            } else {
                bmp.compress(Bitmap.CompressFormat.WEBP, 100, stream)
            }

            return stream.toByteArray()
        }
    }
}
