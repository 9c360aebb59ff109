package com.fenbero.moneyreader

/**
 * Two lowercase hex digits per byte, negatives as unsigned: bytes 0x0a, -1 give "0aff".
 */
private fun ByteArray.toHex() = joinToString(separator = "") { "%02x".format(it) }
