/*
 * Holds the preprocessing mode and the thresholds pick uses, each required to lie in 0..1.
 */
package com.fenbero.moneyreader

data class ClassifierConfig(
    val preprocess: Preprocess = Preprocess.CENTER_CROP,
    val confidenceThreshold: Float = 0.65f,
    val marginThreshold: Float = 0.18f
) {
    init {
        require(confidenceThreshold in 0f..1f)
        require(marginThreshold in 0f..1f)
    }
}
