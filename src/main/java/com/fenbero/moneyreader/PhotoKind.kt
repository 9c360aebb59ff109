/*
 * Four photo kinds, each paired with a lowercase wire string.
 */
package com.fenbero.moneyreader

enum class PhotoKind(val wire: String) {
    SIDE_A("side_a"),
    SIDE_B("side_b"),
    EXTRA("extra"),
    BACKGROUND("background")
}
