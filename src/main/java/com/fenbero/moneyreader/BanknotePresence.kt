/*
 * Replaces a classification with UNKNOWN at zero confidence when a separate banknote-presence
 * score falls below the threshold; the score must lie in 0..1 and the threshold in (0, 1].
 */
package com.fenbero.moneyreader

object BanknotePresence {

    fun filter(result: XofResult, score: Float, threshold: Float): XofResult {
        require(score.isFinite() && score in 0f..1f) { "Invalid banknote-presence score" }
        require(threshold.isFinite() && threshold > 0f && threshold <= 1f) {
            "Invalid banknote-presence threshold"
        }
        return if (score >= threshold) {
            result
        } else {
            XofResult(XofResult.Label.UNKNOWN, 0f)
        }
    }
}
