/*
 * Works out how a frame with a given rotation maps into a size-by-size square. CENTER_CROP takes
 * the centred square of the upright frame and scales it to fill the square. LETTERBOX keeps the
 * whole upright frame, scales it so the longer side equals size, and gives left and top offsets
 * that centre it.
 */
package com.fenbero.moneyreader

import kotlin.math.floor

data class ResizeGeometry(
    val sourceWidth: Int,
    val sourceHeight: Int,
    val cropX: Int,
    val cropY: Int,
    val resizedWidth: Int,
    val resizedHeight: Int,
    val left: Int,
    val top: Int,
) {
    companion object {
        fun create(
            width: Int,
            height: Int,
            rotation: Int,
            size: Int,
            mode: Preprocess,
        ): ResizeGeometry {
            require(width > 0 && height > 0 && size > 0)
            require(rotation in listOf(0, 90, 180, 270))
            // Quarter-turn rotations swap the upright width and height.
            val uprightWidth = if (rotation % 180 == 0) width else height
            val uprightHeight = if (rotation % 180 == 0) height else width
            if (mode == Preprocess.CENTER_CROP) {
                // For example, 1280x720 at rotation 0 gives side 720 and a crop origin of (280,
                // 0).
                val side = minOf(uprightWidth, uprightHeight)
                return ResizeGeometry(
                    side, side,
                    (uprightWidth - side) / 2, (uprightHeight - side) / 2,
                    size, size, 0, 0,
                )
            }
            // Letterbox: scale the longer side to size and center the result.
            val scale = size.toDouble() / maxOf(uprightWidth, uprightHeight)
            // Rounding is floor(x + 0.5), and maxOf(1, …) keeps a very thin side at least one
            // pixel. For example, 1280x720 at rotation 90 is upright 720x1280. With size 320 the
            // scale is 0.25, giving 180x320 with left 70 and top 0.
            val resizedWidth = maxOf(1, floor(uprightWidth * scale + 0.5).toInt())
            val resizedHeight = maxOf(1, floor(uprightHeight * scale + 0.5).toInt())
            return ResizeGeometry(
                uprightWidth, uprightHeight, 0, 0,
                resizedWidth, resizedHeight,
                (size - resizedWidth) / 2,
                (size - resizedHeight) / 2,
            )
        }
    }
}
