/*
 * Checks that IconPainter turns resources and bitmaps into encoded images, which the test decodes
 * back with BitmapFactory. Robolectric's native graphics mode is used so the pixels are real. A
 * resource that cannot be found falls back to the system default app icon, drawn at 96 pixels on a
 * white square. Any bitmap is stretched to fill the square, and a recycled bitmap gives null.
 */
package app.apps

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconPainterTest {
    private fun decode(bytes: ByteArray?) = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size)

    @Test
    fun paintsOnAWhiteSquareAndFallsBackToTheDefaultIcon() {
        val context = RuntimeEnvironment.getApplication()
        val painter = IconPainter(context, IconPreset.LIST)
        val missing = painter.renderResource(context.resources, 0)
        // Resource id 0 never resolves, so identical bytes show that the missing icon was replaced
        // by the system's sym_def_app_icon.
        assertArrayEquals(painter.renderResource(Resources.getSystem(), android.R.mipmap.sym_def_app_icon), missing)
        val icon = decode(missing)
        assertEquals(listOf(96, Color.WHITE), listOf(icon.width, icon.getPixel(0, 0)))
        // The centre pixel is not white, so the icon itself was painted over the white background.
        assertEquals(false, icon.getPixel(48, 48) == Color.WHITE)

        val red = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val stretched = decode(painter.renderBitmap(red))
        // A 4 by 2 red bitmap comes back 96 by 96 and red at opposite corners, so it is stretched
        // over the whole square rather than letterboxed on white.
        assertEquals(listOf(96, 96, Color.RED, Color.RED), listOf(stretched.width, stretched.height, stretched.getPixel(0, 0), stretched.getPixel(95, 95)))
        assertNull(painter.renderBitmap(red.apply { recycle() }))
    }
}
