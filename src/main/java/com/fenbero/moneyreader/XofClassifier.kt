/*
 * Runs two TensorFlow Lite models on each camera frame: a denomination classifier and a
 * banknote-presence model, both fed from one shared RGB input buffer. The companion loads both
 * models from assets, hashes them, checks the presence model's hash against its calibrated config,
 * and hands both interpreters to the constructor. The constructor sizes direct buffers from the
 * tensor shapes and rejects models whose input contracts differ. classify converts a YUV frame
 * into the input buffer, reads the class probabilities, then runs the same bytes through the
 * presence model and filters the picked label by that score. The latest probabilities, score,
 * result and timing stay in fields, so capture reports the most recent classify call.
 */
package com.fenbero.moneyreader

import android.content.Context
import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.Tensor

/**
 * Owns both interpreters once constructed and reuses the same buffers and fields on every call.
 */
class XofClassifier private constructor(
    private val interpreter: Interpreter,
    private val labels: List<XofResult.Label>,
    private val config: ClassifierConfig,
    private val modelSha256: String,
    private val presenceInterpreter: Interpreter,
    private val presenceThreshold: Float,
    private val presenceModelSha256: String
) : AutoCloseable {
    private val inputSize: Int
    private val inputCodec: TensorCodec
    private val outputCodec: TensorCodec
    private val input: ByteBuffer
    private val output: ByteBuffer
    private val probabilities: FloatArray
    private val preprocessor: YuvPreprocessor
    private val presenceOutputCodec: TensorCodec
    private val presenceOutput: ByteBuffer
    /**
     * These three fields are overwritten by each classify and only read back by capture.
     */
    private var elapsedMs = 0.0
    private var presenceScore = 0f
    private var lastResult: XofResult

    init {
        val inputShape = interpreter.getInputTensor(0).shape()
        val outputShape = interpreter.getOutputTensor(0).shape()
        // The square input size is derived from the input shape, the output shape and the label
        // count, so a model with the wrong number of outputs is caught here.
        inputSize = ClassificationDecision.inputSize(inputShape, outputShape, labels.size)
        inputCodec = interpreter.getInputTensor(0).codec()
        outputCodec = interpreter.getOutputTensor(0).codec()
        // The buffer holds inputSize by inputSize by three channels; for example, a size of 224
        // with a codec of 1 byte per value gives 224*224*3 = 150,528 bytes.
        input = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * inputCodec.bytesPerValue)
            .order(ByteOrder.nativeOrder())
        // The output buffer holds one encoded value per label.
        output = ByteBuffer.allocateDirect(labels.size * outputCodec.bytesPerValue)
            .order(ByteOrder.nativeOrder())
        probabilities = FloatArray(labels.size)
        preprocessor = YuvPreprocessor(inputSize, config.preprocess)
        presenceOutputCodec = presenceInterpreter.getOutputTensor(0).codec()
        // The presence model yields a single score, so its buffer holds exactly one value.
        presenceOutput = ByteBuffer.allocateDirect(presenceOutputCodec.bytesPerValue)
            .order(ByteOrder.nativeOrder())
        // This placeholder result stays in place until the first frame is classified.
        lastResult = XofResult(XofResult.Label.UNKNOWN, 0f)
        val denominationInput = interpreter.getInputTensor(0)
        val presenceInput = presenceInterpreter.getInputTensor(0)
        val presenceInputShape = presenceInput.shape()
        val presenceOutputShape = presenceInterpreter.getOutputTensor(0).shape()
        // The presence model must imply the same square input size while having a single output.
        require(ClassificationDecision.inputSize(presenceInputShape, presenceOutputShape, 1) == inputSize)
        // The presence run reads the very bytes written for the denomination model, so matching
        // data types and quantization are required for those bytes to mean the same pixels.
        require(denominationInput.dataType() == presenceInput.dataType() &&
            denominationInput.quantizationParams().scale == presenceInput.quantizationParams().scale &&
            denominationInput.quantizationParams().zeroPoint == presenceInput.quantizationParams().zeroPoint) {
            "Denomination and presence models require identical RGB input contracts"
        }
        // The returned value is discarded, and any exception thrown for these arguments aborts
        // construction.
        BanknotePresence.filter(lastResult, 0f, presenceThreshold)
    }

    fun classify(image: ImageProxy): XofResult {
        // Only three-plane YUV_420_888 frames are accepted; anything else throws before any buffer
        // is touched.
        require(image.format == ImageFormat.YUV_420_888 && image.planes.size == 3) {
            "Expected a three-plane YUV camera image"
        }
        val planes = image.planes
        val crop = image.cropRect
        // Row and pixel strides are copied because YUV planes can carry row padding and
        // interleaved chroma, and the crop rectangle limits the usable region.
        val frame = YuvFrame(
            width = image.width,
            height = image.height,
            rotation = image.imageInfo.rotationDegrees,
            y = YuvPlane(planes[0].buffer, planes[0].rowStride, planes[0].pixelStride),
            u = YuvPlane(planes[1].buffer, planes[1].rowStride, planes[1].pixelStride),
            v = YuvPlane(planes[2].buffer, planes[2].rowStride, planes[2].pixelStride),
            cropLeft = crop.left,
            cropTop = crop.top,
            cropWidth = crop.width(),
            cropHeight = crop.height()
        )
        return classify(frame)
    }

    internal fun classify(frame: YuvFrame): XofResult {
        // The timing covers preprocessing and both model runs.
        val started = System.nanoTime()
        preprocessor.fill(frame, input, inputCodec)
        // clear and rewind make the model write from position zero, and the reads then start from
        // the first value.
        output.clear()
        interpreter.run(input, output)
        output.rewind()
        // Values are decoded in tensor order, so probabilities[i] lines up with labels[i].
        for (index in probabilities.indices) {
            probabilities[index] = outputCodec.read(output)
        }
        // The buffer is rewound so that the second model reads the same bytes from the start.
        input.rewind()
        presenceOutput.clear()
        presenceInterpreter.run(input, presenceOutput)
        presenceOutput.rewind()
        presenceScore = presenceOutputCodec.read(presenceOutput)
        // A label is picked from the probabilities and thresholds, and the presence score then
        // filters that label against its own threshold.
        lastResult = BanknotePresence.filter(
            ClassificationDecision.pick(probabilities, labels, config),
            presenceScore,
            presenceThreshold
        )
        // The elapsed time is converted from nanoseconds to milliseconds; for example, 12,500,000
        // ns becomes 12.5 ms.
        elapsedMs = (System.nanoTime() - started) / 1_000_000.0
        return lastResult
    }

    override fun close() {
        // The finally block still closes the presence interpreter if closing the first interpreter
        // throws.
        try {
            interpreter.close()
        } finally {
            presenceInterpreter.close()
        }
    }

    /**
     * The raw planes come from the image passed in, but the input bytes, scores and result come
     * from the last classify call, so both should concern the same frame.
     */
    internal fun capture(image: ImageProxy, destination: FrameCapture) {
        val inputTensor = interpreter.getInputTensor(0)
        val outputTensor = interpreter.getOutputTensor(0)
        val crop = image.cropRect
        // A linked map keeps the order input.bin, y, u, v, and read-only views let segments be
        // read without moving the positions of the live buffers.
        val segments = linkedMapOf("input.bin" to input.asReadOnlyBuffer().apply { rewind() })
        val planes = JSONArray()
        listOf("y.bin", "u.bin", "v.bin").forEachIndexed { index, name ->
            val plane = image.planes[index]
            segments[name] = plane.buffer.asReadOnlyBuffer()
            planes.put(
                JSONObject()
                    .put("file", name)
                    .put("row_stride", plane.rowStride)
                    .put("pixel_stride", plane.pixelStride)
                    .put("bytes", plane.buffer.remaining())
            )
        }
        val metadata = JSONObject()
            .put("model_sha256", modelSha256)
            .put("width", image.width)
            .put("height", image.height)
            .put("rotation", image.imageInfo.rotationDegrees)
            .put("crop", JSONArray(listOf(crop.left, crop.top, crop.right, crop.bottom)))
            .put("planes", planes)
            .put("input_shape", JSONArray(inputTensor.shape().toList()))
            .put("input_dtype", inputTensor.dataType().name)
            .put("input_scale", inputTensor.quantizationParams().scale)
            .put("input_zero", inputTensor.quantizationParams().zeroPoint)
            .put("output_scale", outputTensor.quantizationParams().scale)
            .put("preprocess", if (config.preprocess == Preprocess.CENTER_CROP) "center_crop" else "letterbox")
            .put(
                "labels",
                JSONArray(
                    labels.map {
                        if (it != XofResult.Label.UNKNOWN) it.value.toString() else "unknown"
                    }
                )
            )
            .put("probabilities", JSONArray(probabilities.toList()))
            .put("confidence_threshold", config.confidenceThreshold)
            .put("margin_threshold", config.marginThreshold)
            .put("presence_model_sha256", presenceModelSha256)
            .put("presence_score", presenceScore)
            .put("presence_threshold", presenceThreshold)
            .put("presence_output_scale", presenceInterpreter.getOutputTensor(0).quantizationParams().scale)
            .put(
                "result",
                if (lastResult.isKnown) lastResult.label.value.toString() else "unknown"
            )
            .put("processing_ms", elapsedMs)
        // The metadata is written as JSON indented by two spaces, alongside the binary segments.
        destination.write(segments, metadata.toString(2))
    }

    companion object {
        fun create(context: Context): XofClassifier {
            val labels = context.assets.open("labels.txt").bufferedReader().use {
                ClassificationDecision.labels(it.readLines())
            }
            val config = loadConfig(context)
            val presenceConfig = context.assets.open("presence_config.json").bufferedReader().use {
                JSONObject(it.readText())
            }
            val presenceThreshold = presenceConfig.threshold("threshold")
            // The threshold helper already limits the value to [0, 1], and this check also rules
            // out zero.
            require(presenceThreshold > 0f)
            require(
                presenceConfig.getString("preprocess") ==
                    config.preprocess.name.lowercase(Locale.ROOT)
            ) { "Presence and denomination preprocessing must match" }
            val presenceHash = presenceConfig.getString("model_sha256")
            val primary = loadModel(context, "xof_classifier.tflite")
            // Interpreters are closed here unless the new classifier took ownership of them.
            var ownsPrimary = false
            try {
                val presence = loadModel(context, "banknote_presence.tflite")
                var ownsPresence = false
                try {
                    // If this check fails, the exception passes through both finally blocks, which
                    // close both interpreters.
                    require(presence.sha256 == presenceHash) {
                        "Presence model differs from its calibrated configuration"
                    }
                    val result = XofClassifier(
                        primary.interpreter,
                        labels,
                        config,
                        primary.sha256,
                        presence.interpreter,
                        presenceThreshold,
                        presence.sha256
                    )
                    // The ownership flags are set only after the constructor returns, so a failing
                    // require inside init still leaves both interpreters to be closed.
                    ownsPrimary = true
                    ownsPresence = true
                    return result
                } finally {
                    if (!ownsPresence) presence.interpreter.close()
                }
            } finally {
                if (!ownsPrimary) {
                    primary.interpreter.close()
                }
            }
        }

        private fun loadModel(context: Context, asset: String): LoadedModel {
            // openFd memory-maps the asset's byte range, which only works for assets stored
            // uncompressed, and the mapping stays usable after the stream and descriptor are
            // closed.
            val model = context.assets.openFd(asset).use { descriptor ->
                FileInputStream(descriptor.fileDescriptor).use { stream ->
                    stream.channel.map(
                        FileChannel.MapMode.READ_ONLY,
                        descriptor.startOffset,
                        descriptor.declaredLength
                    ).order(ByteOrder.nativeOrder())
                }
            }
            val interpreter = Interpreter(
                model,
                Interpreter.Options().apply {
                    // The interpreter runs on two threads with the XNNPACK CPU delegate enabled.
                    setNumThreads(2)
                    setUseXNNPACK(true)
                }
            )
            try {
                // Each model must have exactly one input tensor and one output tensor.
                require(interpreter.getInputTensorCount() == 1 && interpreter.getOutputTensorCount() == 1) {
                    "Expected one model input and one probability output"
                }
                val digest = MessageDigest.getInstance("SHA-256")
                // The hash covers the whole mapped model, taken through a rewound read-only view
                // so that the mapped buffer itself is untouched.
                digest.update(model.asReadOnlyBuffer().apply { rewind() })
                return LoadedModel(
                    interpreter,
                    digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                )
            } catch (error: RuntimeException) {
                interpreter.close()
                throw error
            }
        }

        private fun loadConfig(context: Context): ClassifierConfig {
            val asset = "classifier_config.json"
            // When the asset list has no config file, the default ClassifierConfig is used.
            if (asset !in (context.assets.list("") ?: emptyArray())) return ClassifierConfig()
            val json = JSONObject(
                context.assets.open(asset).bufferedReader().use { it.readText() }
            )
            return ClassifierConfig(
                preprocess = when (json.getString("preprocess")) {
                    "letterbox" -> Preprocess.LETTERBOX
                    "center_crop" -> Preprocess.CENTER_CROP
                    else -> throw IllegalArgumentException("Unsupported preprocessing")
                },
                confidenceThreshold = json.threshold("confidence_threshold"),
                marginThreshold = json.threshold("margin_threshold")
            )
        }

        private fun JSONObject.threshold(name: String): Float {
            val value = getDouble(name)
            // NaN, infinities and values outside [0, 1] are rejected; for example, 1.2 fails with
            // "Invalid margin_threshold".
            require(value.isFinite() && value >= 0.0 && value <= 1.0) { "Invalid $name" }
            return value.toFloat()
        }

        private fun Tensor.codec(): TensorCodec {
            // Only float32, uint8 and int8 tensors are supported, and any other type throws.
            val encoding = when (dataType()) {
                DataType.FLOAT32 -> TensorEncoding.FLOAT32
                DataType.UINT8 -> TensorEncoding.UINT8
                DataType.INT8 -> TensorEncoding.INT8
                else -> throw IllegalArgumentException("Unsupported tensor type: ${dataType()}")
            }
            // The scale and zero point are carried into the codec, which it uses to encode and
            // decode quantized values.
            return TensorCodec(encoding, quantizationParams().scale, quantizationParams().zeroPoint)
        }

        /**
         * Pairs each interpreter with the lowercase hex SHA-256 of its model bytes.
         */
        private data class LoadedModel(val interpreter: Interpreter, val sha256: String)
    }
}
