/*
 * Plain JUnit checks of the reader's pure rules with worked numbers: the classification decision
 * and label parsing, the presence gate, announcement timing, the frame throttle, quantized tensor
 * codecs, resize geometry, YUV frame rotation and crop, and letterbox padding. rejects() asserts
 * that a call throws IllegalArgumentException.
 */
package com.fenbero.moneyreader

import com.fenbero.moneyreader.XofResult.Label
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    private fun rejects(block: () -> Unit) { assertThrows(IllegalArgumentException::class.java) { block() } }
    /**
     * Scores are matched to labels by position in this list.
     */
    private val labels = ClassificationDecision.labels(listOf("500", "1000", "2000", "5000", "10000", "background"))

    @Test
    fun decisionNeedsConfidenceAndMargin() {
        // Pads the given scores with zeros up to six, one per label; the margin defaults to 0.18.
        fun pick(vararg p: Float, margin: Float = 0.18f) =
            ClassificationDecision.pick(p + FloatArray(6 - p.size), labels, ClassifierConfig(marginThreshold = margin))
        // Top 0.7 at index 2 (2000) over 0.5 is a margin of 0.2 ≥ 0.18, so 2000 is accepted with
        // its score.
        assertEquals(XofResult(Label.B2000, 0.7f), pick(0f, 0.5f, 0.7f))
        // 0.6 alone has a full margin but is still rejected, while 0.7 above was enough, so there
        // is also a confidence floor between them.
        assertEquals(XofResult(Label.UNKNOWN, 0.6f), pick(0.6f))
        // 0.7 over 0.55 is a margin of 0.15 < 0.18, so the answer is UNKNOWN whichever index wins.
        assertEquals(Label.UNKNOWN, pick(0.55f, 0f, 0.7f).label)
        assertEquals(Label.UNKNOWN, pick(0.7f, 0.55f).label)
        // A tie is rejected even with a zero margin threshold.
        assertEquals(Label.UNKNOWN, pick(0.7f, 0.7f, margin = 0f).label)

        // Entries are trimmed and matched regardless of case, and BACKGROUND maps to UNKNOWN.
        assertEquals(
            listOf(Label.B2000, Label.B500, Label.UNKNOWN, Label.B1000, Label.B10000, Label.B5000),
            ClassificationDecision.labels(listOf(" 2000", "500", "BACKGROUND", "", "1000", "10000", "5000"))
        )
        // Rejected: a duplicate, only five labels, both unknown and background, and an unsupported
        // value.
        rejects { ClassificationDecision.labels(listOf("500", "500", "2000", "5000", "10000", "unknown")) }
        rejects { ClassificationDecision.labels(listOf("500", "1000", "2000", "5000", "10000")) }
        rejects { ClassificationDecision.labels(listOf("500", "1000", "2000", "5000", "10000", "unknown", "background")) }
        rejects { ClassificationDecision.labels(listOf("500", "1000", "2000", "5000", "20000", "unknown")) }

        // Input [1,32,32,3] with output [1,6] for six labels gives side 32; a non-square input,
        // one channel or five outputs are rejected.
        assertEquals(32, ClassificationDecision.inputSize(intArrayOf(1, 32, 32, 3), intArrayOf(1, 6), 6))
        rejects { ClassificationDecision.inputSize(intArrayOf(1, 32, 16, 3), intArrayOf(1, 6), 6) }
        rejects { ClassificationDecision.inputSize(intArrayOf(1, 32, 32, 1), intArrayOf(1, 6), 6) }
        rejects { ClassificationDecision.inputSize(intArrayOf(1, 32, 32, 3), intArrayOf(1, 5), 6) }
    }

    @Test
    fun presenceGatesTheResult() {
        val note = XofResult(Label.B1000, 0.9f)
        // A score equal to the threshold passes; 0.49 under 0.5 yields UNKNOWN with confidence 0.
        assertEquals(note, BanknotePresence.filter(note, 0.5f, 0.5f))
        assertEquals(XofResult(Label.UNKNOWN, 0f), BanknotePresence.filter(note, 0.49f, 0.5f))
        // NaN or out-of-range scores, and a zero or NaN threshold, are rejected.
        for ((score, threshold) in listOf(Float.NaN to 0.5f, 1.1f to 0.5f, -0.1f to 0.5f, 0.5f to 0f, 0.5f to Float.NaN))
            rejects { BanknotePresence.filter(note, score, threshold) }
    }

    @Test
    fun gateConfirmsAndRateLimitsAnnouncements() {
        val a = XofResult(Label.B500, 0.9f)
        val b = XofResult(Label.B1000, 0.9f)
        val none = XofResult(Label.UNKNOWN, 0.3f)
        val gate = AnnouncementGate()
        fun say(r: XofResult, ms: Long, ready: Boolean = true) = gate.shouldAnnounce(r, ms, ready)
        // The first sighting only arms the gate, so the confirmed result is still UNKNOWN at 0.
        assertEquals(false, say(a, 0))
        assertEquals(XofResult(Label.UNKNOWN, 0f), gate.confirmedResult)
        assertEquals(true, say(a, 100))
        assertEquals(a, gate.confirmedResult)
        // Repeating the same note waits 2500 ms from the last announcement: 100 + 2500 = 2600, so
        // 2599 is refused and 2600 allowed.
        assertEquals(false, say(a, 2599))
        assertEquals(true, say(a, 2600))
        // A different note needs two frames, but is not held back by the interval: 2800 is only
        // 200 ms after 2600.
        assertEquals(listOf(false, true), listOf(say(b, 2700), say(b, 2800)))
        // A frame without a note is never announced, yet it becomes the confirmed result, so b
        // later needs two frames again.
        assertEquals(false, say(none, 2900))
        assertEquals(none, gate.confirmedResult)
        assertEquals(listOf(false, true), listOf(say(b, 5400), say(b, 5500)))

        gate.reset()
        // A note confirmed while the caller is not ready is announced on the next ready frame,
        // here at 200.
        assertEquals(listOf(false, false), listOf(say(a, 0), say(a, 100, ready = false)))
        assertEquals(a, gate.confirmedResult)
        assertEquals(true, say(a, 200))
    }

    @Test
    fun throttleMeasuresFromLastProcessedFrame() {
        val throttle = FrameThrottle()
        // Frames are processed 800 ms after the last processed one, so 500 and 799 are skipped and
        // 800 goes through.
        assertEquals(listOf(true, false, false, true), listOf(0L, 500L, 799L, 800L).map(throttle::shouldProcess))
    }

    @Test
    fun quantizedCodecsRoundTripAndClamp() {
        fun roundTrip(codec: TensorCodec, value: Int): Float {
            val buffer = ByteBuffer.allocate(1)
            codec.putRgb(buffer, value)
            return codec.read(buffer.apply { flip() })
        }
        // UINT8, scale 0.5, zero point 10: 100 → 100/0.5 + 10 = 210 → (210 − 10) × 0.5 = 100; 200
        // → 410 clamps to 255 → 122.5.
        val uint8 = TensorCodec(TensorEncoding.UINT8, 0.5f, 10)
        assertEquals(100f, roundTrip(uint8, 100), 0f)
        assertEquals(122.5f, roundTrip(uint8, 200), 0f)
        // INT8, scale 2, zero point −100: 100 → 50 − 100 = −50, read back as 100.
        val int8 = TensorCodec(TensorEncoding.INT8, 2f, -100)
        assertEquals(0f, roundTrip(int8, 0), 0f)
        assertEquals(100f, roundTrip(int8, 100), 0f)
        // 255 / 0.5 = 510 clamps to 127, which reads back as 63.5.
        assertEquals(63.5f, roundTrip(TensorCodec(TensorEncoding.INT8, 0.5f, 0), 255), 0f)
        // A zero or NaN scale, and zero points outside 0..255 for UINT8 or −128..127 for INT8, are
        // rejected.
        rejects { TensorCodec(TensorEncoding.UINT8, 0f) }
        rejects { TensorCodec(TensorEncoding.INT8, Float.NaN) }
        rejects { TensorCodec(TensorEncoding.UINT8, 1f, 256) }
        rejects { TensorCodec(TensorEncoding.INT8, 1f, 128) }
    }

    @Test
    fun resizeGeometryCropsAndLetterboxes() {
        // Center crop of 640x480 keeps a 480x480 square offset 80 along the long side, scaled to
        // 224 with no padding; at 90 degrees the offset moves to the other axis.
        assertEquals(ResizeGeometry(480, 480, 80, 0, 224, 224, 0, 0), ResizeGeometry.create(640, 480, 0, 224, Preprocess.CENTER_CROP))
        assertEquals(ResizeGeometry(480, 480, 0, 80, 224, 224, 0, 0), ResizeGeometry.create(640, 480, 90, 224, Preprocess.CENTER_CROP))
        // Letterbox scales 640x480 to 320x240 and pads 40 on each side of the short axis; at 270
        // degrees the sides swap.
        assertEquals(ResizeGeometry(640, 480, 0, 0, 320, 240, 0, 40), ResizeGeometry.create(640, 480, 0, 320, Preprocess.LETTERBOX))
        assertEquals(ResizeGeometry(480, 640, 0, 0, 240, 320, 40, 0), ResizeGeometry.create(640, 480, 270, 320, Preprocess.LETTERBOX))
    }

    // Pixel i of the luma plane has Y = 20 + 10 i and neutral chroma, so its grey level names it.
    private fun frame(w: Int, h: Int, rotation: Int = 0, crop: IntArray = intArrayOf(0, 0, w, h), ySize: Int = w * h): YuvFrame {
        // Chroma planes are half size, rounded up, in each direction; -128 is 128 unsigned, the
        // neutral value, and U and V share one buffer.
        val chroma = ByteArray((w + 1) / 2 * ((h + 1) / 2)) { -128 }
        return YuvFrame(
            w, h, rotation, YuvPlane(ByteBuffer.wrap(ByteArray(ySize) { (20 + 10 * it).toByte() }), w, 1),
            YuvPlane(ByteBuffer.wrap(chroma), (w + 1) / 2, 1), YuvPlane(ByteBuffer.wrap(chroma), (w + 1) / 2, 1),
            crop[0], crop[1], crop[2], crop[3]
        )
    }
    /**
     * The RGB expected for luma pixel i under neutral chroma.
     */
    private fun grey(i: Int) = YuvFrame.rgb(20 + 10 * i, 128, 128)

    @Test
    fun yuvFrameMapsRotationAndCropAndPreprocessorPads() {
        // 4x3 source, crop (1,1) 3x2 = pixels 5 6 7 / 9 10 11, read upright row by row.
        val upright = mapOf(0 to listOf(5, 6, 7, 9, 10, 11), 90 to listOf(9, 5, 10, 6, 11, 7),
            180 to listOf(11, 10, 9, 7, 6, 5), 270 to listOf(7, 11, 6, 10, 5, 9))
        for ((rotation, pixels) in upright) {
            val f = frame(4, 3, rotation, intArrayOf(1, 1, 3, 2))
            // The 3x2 crop is 2 wide once turned by 90 or 270 degrees.
            val width = if (rotation % 180 == 0) 3 else 2
            // Index it is read as upright x = it % width, y = it / width.
            assertEquals("rotation $rotation", pixels.map(::grey), pixels.indices.map { f.uprightRgb(it % width, it / width) })
        }
        // Rejected: a crop past the right edge (2 + 3 > 4), one past the bottom (1 + 3 > 3), and
        // an 11-byte luma plane for 12 pixels.
        rejects { frame(4, 3, crop = intArrayOf(2, 0, 3, 3)) }
        rejects { frame(4, 3, crop = intArrayOf(0, 1, 4, 3)) }
        rejects { frame(4, 3, ySize = 11) }

        // A 4x2 picture letterboxed into 4x4: a grey row above and below, the pixels unscaled between.
        val buffer = ByteBuffer.allocate(4 * 4 * 3 * 4)
        YuvPreprocessor(4, Preprocess.LETTERBOX).fill(frame(4, 2), buffer, TensorCodec(TensorEncoding.FLOAT32))
        // One pad row is 4 pixels × 3 channels of 127.
        val pad = List(12) { 127 }
        // Neutral chroma makes R, G and B equal, so the low byte of grey(i) is every channel of
        // pixel i.
        val expected = pad + (0..7).flatMap { i -> List(3) { grey(i) and 0xFF } } + pad
        assertEquals(expected, List(48) { buffer.float.toInt() })
    }
}
