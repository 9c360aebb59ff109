/*
 * Pairs a banknote label with a confidence score. Each label carries French display text, French
 * speech text and a face value; UNKNOWN marks no detection and has value -1.
 */
package com.fenbero.moneyreader

data class XofResult(
  val label: Label,
  val confidence: Float,
) {
  enum class Label(val displayFr: String, val ttsFr: String, val value: Int) {
    UNKNOWN("—", "Aucun billet détecté", -1),
    B500("500 F", "cinq cents francs", 500),
    B1000("1 000 F", "mille francs", 1000),
    B2000("2 000 F", "deux mille francs", 2000),
    B5000("5 000 F", "cinq mille francs", 5000),
    B10000("10 000 F", "dix mille francs", 10000),
  }

  val isKnown: Boolean get() = label != Label.UNKNOWN
}
