/*
 * Fills a square size-by-size RGB tensor from a YuvFrame. ResizeGeometry gives the resized image's
 * size, its left and top offset, and the crop origin in the upright frame. Each covered output
 * pixel is bilinearly interpolated from four upright pixels, and the padding gets grey 127.
 * Per-axis sample tables are cached between calls and rebuilt only when the geometry changes.
 */
package com.fenbero.moneyreader

import java.nio.ByteBuffer
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

internal class YuvPreprocessor(private val size: Int, private val mode: Preprocess) {
    private data class Sample(val first: Int, val second: Int, val fraction: Double)
    private var geometry: ResizeGeometry? = null
    private var horizontal = emptyArray<Sample>()
    private var vertical = emptyArray<Sample>()

    fun fill(frame: YuvFrame, target: ByteBuffer, codec: TensorCodec) {
        // The buffer must hold exactly size * size pixels of three channels; size 224 with a
        // one-byte encoding needs 150528 bytes.
        require(target.capacity() == size * size * 3 * codec.bytesPerValue)
        val next = ResizeGeometry.create(frame.cropWidth, frame.cropHeight, frame.rotation, size, mode)
        // The tables are rebuilt only when the new geometry differs from the cached one by equals.
        if (next != geometry) {
            geometry = next
            horizontal = samples(next.sourceWidth, next.resizedWidth)
            vertical = samples(next.sourceHeight, next.resizedHeight)
        }
        // clear resets position and limit, so writing starts at index 0.
        target.clear()
        for (y in 0 until size) for (x in 0 until size) {
            // Padding around the resized image is filled with mid-grey.
            if (
                x < next.left || x >= next.left + next.resizedWidth ||
                y < next.top || y >= next.top + next.resizedHeight
            ) {
                repeat(3) { codec.putRgb(target, 127) }
                continue
            }
            val sx = horizontal[x - next.left]
            val sy = vertical[y - next.top]
            val c00 = frame.uprightRgb(next.cropX + sx.first, next.cropY + sy.first)
            val c10 = frame.uprightRgb(next.cropX + sx.second, next.cropY + sy.first)
            val c01 = frame.uprightRgb(next.cropX + sx.first, next.cropY + sy.second)
            val c11 = frame.uprightRgb(next.cropX + sx.second, next.cropY + sy.second)
            // Channels are written red, green, blue, in the same order as the packed value's
            // shifts.
            for (shift in intArrayOf(16, 8, 0)) {
                val top = interpolate((c00 shr shift) and 0xFF, (c10 shr shift) and 0xFF, sx.fraction)
                val bottom = interpolate((c01 shr shift) and 0xFF, (c11 shr shift) and 0xFF, sx.fraction)
                // Blends the two rows vertically, then rounds and clamps so the value meets
                // putRgb's 0..255 precondition.
                codec.putRgb(target, (top + (bottom - top) * sy.fraction).roundToInt().coerceIn(0, 255))
            }
        }
        // flip leaves the filled buffer ready to be read from its start.
        target.flip()
    }

    private fun samples(source: Int, destination: Int): Array<Sample> {
        val scale = source.toDouble() / destination
        return Array(destination) {
            // Maps pixel centres: shrinking 4 source pixels to 2 gives positions 0.5 and 2.5, and
            // the clamp keeps edge positions inside the source.
            val position = ((it + 0.5) * scale - 0.5).coerceIn(0.0, source - 1.0)
            val first = floor(position).toInt()
            // At the last source index, second equals first and the fraction is 0, so no pixel
            // beyond the edge is read.
            Sample(first, min(first + 1, source - 1), position - first)
        }
    }

    private fun interpolate(a: Int, b: Int, fraction: Double) = a + (b - a) * fraction
}
