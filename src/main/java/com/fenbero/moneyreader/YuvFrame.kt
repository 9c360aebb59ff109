/*
 * Holds one camera frame as three YUV planes, with chroma at half resolution, plus a crop
 * rectangle and a rotation in quarter turns. uprightRgb takes coordinates in the crop as it looks
 * after turning it clockwise by rotation degrees. It maps them back to source pixels and converts
 * the Y sample and the shared U and V samples to packed RGB.
 */
package com.fenbero.moneyreader

import kotlin.math.max

internal data class YuvFrame(
    val width: Int,
    val height: Int,
    val rotation: Int,
    val y: YuvPlane,
    val u: YuvPlane,
    val v: YuvPlane,
    val cropLeft: Int = 0,
    val cropTop: Int = 0,
    val cropWidth: Int = width,
    val cropHeight: Int = height,
) {
    init {
        require(width > 0 && height > 0)
        require(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270)
        // Long arithmetic keeps the crop's right and bottom edges from overflowing Int before they
        // are compared.
        require(cropLeft >= 0 && cropTop >= 0 && cropWidth > 0 && cropHeight > 0 &&
            cropLeft.toLong() + cropWidth <= width && cropTop.toLong() + cropHeight <= height) {
            "Camera crop must be nonempty and contained within the image"
        }
        y.validate(width, height)
        // Rounding up covers odd sizes: a 5-pixel width gives 3 chroma columns, and sourceX / 2
        // reaches at most column 2.
        u.validate((width + 1) / 2, (height + 1) / 2)
        v.validate((width + 1) / 2, (height + 1) / 2)
    }

    fun uprightRgb(x: Int, y: Int): Int {
        val sourceX: Int
        val sourceY: Int
        when (rotation) {
            0 -> {
                sourceX = cropLeft + x
                sourceY = cropTop + y
            }
            // At 90 degrees the upright width is cropHeight, and upright (0, 0) reads the crop's
            // bottom-left source pixel.
            90 -> {
                sourceX = cropLeft + y
                sourceY = cropTop + cropHeight - 1 - x
            }
            180 -> {
                sourceX = cropLeft + cropWidth - 1 - x
                sourceY = cropTop + cropHeight - 1 - y
            }
            else -> {
                sourceX = cropLeft + cropWidth - 1 - y
                sourceY = cropTop + x
            }
        }
        return rgb(
            y = this.y.value(sourceX, sourceY),
            u = u.value(sourceX / 2, sourceY / 2),
            v = v.value(sourceX / 2, sourceY / 2),
        )
    }

    companion object {
        // BT.601 limited-range YUV to packed RGB, in 8-bit fixed point.
        fun rgb(y: Int, u: Int, v: Int): Int {
            val c = max(0, y - 16)
            val d = u - 128
            val e = v - 128
            // Example: y 235 and u, v 128 give c = 219 and (298 * 219 + 128) shr 8 = 255 in every
            // channel, which is pure white.
            val red = ((298 * c + 409 * e + 128) shr 8).coerceIn(0, 255)
            val green = ((298 * c - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
            val blue = ((298 * c + 516 * d + 128) shr 8).coerceIn(0, 255)
            return red shl 16 or (green shl 8) or blue
        }
    }
}
