/*
 * Selects how ResizeGeometry.create fits a frame into a size-by-size square.
 */
package com.fenbero.moneyreader

enum class Preprocess {
    LETTERBOX, CENTER_CROP
}
