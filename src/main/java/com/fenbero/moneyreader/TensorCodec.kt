/*
 * Converts 8-bit RGB channel values to and from a tensor element encoding. putRgb writes a channel
 * as a raw float, or as a byte quantized with scale and zero point. read turns one element back
 * into a float with the same parameters. Both parameters are checked at construction and are
 * unused for FLOAT32.
 */
package com.fenbero.moneyreader

import java.nio.ByteBuffer
import kotlin.math.roundToInt

internal class TensorCodec(
    private val encoding: TensorEncoding,
    private val scale: Float = 0f,
    private val zeroPoint: Int = 0,
) {
    init {
        require(encoding == TensorEncoding.FLOAT32 || (scale.isFinite() && scale > 0f)) {
            "Invalid quantization scale"
        }
        require(encoding == TensorEncoding.FLOAT32 || zeroPoint in encoding.minimum..encoding.maximum) {
            "Invalid quantization zero point"
        }
    }

    val bytesPerValue: Int get() = encoding.bytes

    fun putRgb(buffer: ByteBuffer, value: Int) {
        require(value in 0..255)
        if (encoding == TensorEncoding.FLOAT32) {
            buffer.putFloat(value.toFloat())
        } else {
            // Example: scale 0.5, zero point 10 and value 100 give 100 / 0.5 + 10 = 210; results
            // outside the encoding's range are clamped to its ends.
            val quantized = (value / scale + zeroPoint).roundToInt().coerceIn(encoding.minimum, encoding.maximum)
            buffer.put(quantized.toByte())
        }
    }

    fun read(buffer: ByteBuffer): Float = when (encoding) {
        TensorEncoding.FLOAT32 -> buffer.float
        TensorEncoding.UINT8 -> ((buffer.get().toInt() and 0xFF) - zeroPoint) * scale
        TensorEncoding.INT8 -> (buffer.get().toInt() - zeroPoint) * scale
    }
}
