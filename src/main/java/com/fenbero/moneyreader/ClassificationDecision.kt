/*
 * Turns model output into a decision: labels parses the label file, inputSize checks the tensor
 * shapes and returns the square input side, and pick keeps the top label only if it clears both
 * ClassifierConfig thresholds.
 */
package com.fenbero.moneyreader

object ClassificationDecision {

    /**
     * One pass tracks the top two probabilities. With the defaults 0.65 and 0.18, [0.7, 0.2, 0.1]
     * gives a margin of 0.5, so label 0 is accepted, while [0.6, 0.3, 0.1] fails the confidence
     * check. A tie at the top moves the equal value into second, so best > second fails and the
     * result is UNKNOWN. Confidence is best even when the label is rejected.
     */
    fun pick(probabilities: FloatArray, labels: List<XofResult.Label>, config: ClassifierConfig): XofResult {
        require(probabilities.size == labels.size && labels.size >= 2)

        var bestIndex = -1
        var best = Float.NEGATIVE_INFINITY
        var second = Float.NEGATIVE_INFINITY
        probabilities.forEachIndexed { index, probability ->
            require(probability.isFinite() && probability in 0f..1f) { "Invalid model probability: $probability" }
            when {
                probability > best -> {
                    second = best
                    best = probability
                    bestIndex = index
                }
                probability > second -> second = probability
            }
        }

        val accepted = best >= config.confidenceThreshold &&
            (best - second) >= config.marginThreshold &&
            best > second
        return XofResult(
            label = if (accepted) labels[bestIndex] else XofResult.Label.UNKNOWN,
            confidence = best
        )
    }

    /**
     * Blank lines are skipped. A duplicate or missing denomination fails the size and set checks,
     * and only one of unknown or background may appear.
     */
    fun labels(lines: List<String>): List<XofResult.Label> {
        val parsed = lines.map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .map {
                when (it) {
                    "500" -> XofResult.Label.B500
                    "1000" -> XofResult.Label.B1000
                    "2000" -> XofResult.Label.B2000
                    "5000" -> XofResult.Label.B5000
                    "10000" -> XofResult.Label.B10000
                    "unknown", "background" -> XofResult.Label.UNKNOWN
                    else -> throw IllegalArgumentException("Unsupported model label: $it")
                }
            }
        require(parsed.size == XofResult.Label.entries.size && parsed.toSet() == XofResult.Label.entries.toSet()) {
            "Labels must contain each denomination and one background label exactly once"
        }
        return parsed
    }

    /**
     * Requires batch 1, a square side and 3 channels, so [1, 224, 224, 3] returns 224.
     */
    fun inputSize(inputShape: IntArray, outputShape: IntArray, labelCount: Int): Int {
        require(
            inputShape.size == 4 &&
                inputShape[0] == 1 &&
                inputShape[1] > 0 &&
                inputShape[1] == inputShape[2] &&
                inputShape[3] == 3
        ) { "Expected input [1, size, size, 3], got ${inputShape.contentToString()}" }
        require(outputShape.contentEquals(intArrayOf(1, labelCount))) {
            "Expected output [1, $labelCount], got ${outputShape.contentToString()}"
        }
        return inputShape[1]
    }
}
