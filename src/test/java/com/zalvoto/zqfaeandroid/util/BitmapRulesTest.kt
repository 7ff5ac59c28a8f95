/*
 * Checks that the two bitmap mirror extensions move real pixels, using a 2×2 picture under
 * Robolectric's native graphics mode so that pixels written by createBitmap can be read back with
 * getPixel.
 */
package com.zalvoto.zqfaeandroid.util

import android.graphics.Bitmap
import android.graphics.Color
import com.zalvoto.zqfaeandroid.util.extension.hMirrorBitmap
import com.zalvoto.zqfaeandroid.util.extension.vMirrorBitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapRulesTest {

    /** 2×2: red, green on top; blue, black below. */
    private fun picture() = Bitmap.createBitmap(
            intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.BLACK), 2, 2, Bitmap.Config.ARGB_8888)

    /**
     * Reads the pixels row by row (top-left, top-right, bottom-left, bottom-right), so the lists
     * in the test line up with the colour order passed to createBitmap.
     */
    private fun Bitmap.pixels() = listOf(getPixel(0, 0), getPixel(1, 0), getPixel(0, 1), getPixel(1, 1))

    @Test
    fun mirrorsTurnUpsideDownOrLeftToRight() {
        // vMirrorBitmap swaps the rows, so the bottom row (blue, black) comes first.
        assertEquals(listOf(Color.BLUE, Color.BLACK, Color.RED, Color.GREEN), picture().vMirrorBitmap().pixels())
        // hMirrorBitmap swaps the columns within each row, so red, green becomes green, red.
        assertEquals(listOf(Color.GREEN, Color.RED, Color.BLACK, Color.BLUE), picture().hMirrorBitmap().pixels())
    }
}
