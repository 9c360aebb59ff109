/*
 * Tensor element types with their byte width and quantized value range; the codec never reads
 * FLOAT32's range.
 */
package com.fenbero.moneyreader

internal enum class TensorEncoding(val bytes: Int, val minimum: Int, val maximum: Int) {
    FLOAT32(4, 0, 0),
    UINT8(1, 0, 255),
    INT8(1, Byte.MIN_VALUE.toInt(), Byte.MAX_VALUE.toInt()),
}
