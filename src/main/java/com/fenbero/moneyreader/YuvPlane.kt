/*
 * Reads unsigned bytes from one image plane laid out with row and pixel strides, starting at the
 * buffer's position when the plane is built. value does no checking of its own, so validate must
 * pass for the size that callers index.
 */
package com.fenbero.moneyreader

import java.nio.ByteBuffer

internal class YuvPlane(
    private val buffer: ByteBuffer,
    private val rowStride: Int,
    private val pixelStride: Int,
) {
    private val offset = buffer.position()

    init { require(rowStride > 0 && pixelStride > 0) }

    fun validate(width: Int, height: Int) {
        require(width > 0 && height > 0)
        // Each row must hold a full width of samples: width 4 with pixelStride 2 needs rowStride
        // of at least 7.
        require(rowStride >= (width - 1L) * pixelStride + 1)
        require(offset + (height - 1L) * rowStride + (width - 1L) * pixelStride < buffer.limit()) {
            "Image plane is shorter than its dimensions and strides"
        }
    }

    /**
     * Indices are bounds-checked only by validate.
     */
    fun value(x: Int, y: Int): Int = buffer[offset + y * rowStride + x * pixelStride].toInt() and 0xFF
}
