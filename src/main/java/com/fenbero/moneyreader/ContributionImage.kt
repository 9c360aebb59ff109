/*
 * Describes a saved capture: its JPEG file, pixel size and applied rotation.
 */
package com.fenbero.moneyreader

import java.io.File

internal data class ContributionImage(
    val file: File,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
)
