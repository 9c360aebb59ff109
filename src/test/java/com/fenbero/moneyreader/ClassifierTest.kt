/*
 * Loads the shipped classifier under Robolectric and feeds it synthetic YUV frames built by the
 * CameraFrame helper. The tests check the labels read from uniform colour fills and that the crop
 * rectangle limits which pixels are classified.
 */
package com.fenbero.moneyreader

import android.graphics.Rect
import com.fenbero.moneyreader.XofResult.Label
import com.fenbero.moneyreader.stubs.CameraFrame
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClassifierTest {
    private val green = 0x28AA3C
    private val blue = 0x285AC8

    /**
     * Each test makes its own classifier and closes it through use().
     */
    private fun classifier() = XofClassifier.create(RuntimeEnvironment.getApplication())

    @Test
    fun shippedModelsReadNotesAndRejectEmptyScene() = classifier().use { c ->
        assertEquals(Label.B500, c.classify(CameraFrame.yuv(64, 48, green)).label)
        assertEquals(Label.B2000, c.classify(CameraFrame.yuv(64, 48, blue)).label)
        // A third uniform fill must be rejected as UNKNOWN.
        assertEquals(Label.UNKNOWN, c.classify(CameraFrame.yuv(64, 48, 0x808080)).label)
    }

    @Test
    fun cropRectSelectsThePartRead() = classifier().use { c ->
        // Blue only in the bottom-right quarter: losing the crop's left or top reads green.
        val pixels = IntArray(64 * 48) { if (it % 64 >= 32 && it / 64 >= 24) blue else green }
        // The crop covers x 32 to 64 and y 24 to 48, which is exactly the blue quarter.
        val frame = CameraFrame.yuv(64, 48, pixels, 90).apply { setCropRect(Rect(32, 24, 64, 48)) }
        assertEquals(Label.B2000, c.classify(frame).label)
    }
}
