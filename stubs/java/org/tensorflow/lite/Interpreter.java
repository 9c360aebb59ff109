// JVM stand-in for the TensorFlow Lite runtime, used under Robolectric because the real native library is Android-only.
// It parses the .tflite flatbuffer and executes MEAN, FULLY_CONNECTED, SOFTMAX and LOGISTIC on FLOAT32 tensors.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import org.tensorflow.lite.schema.ActivationFunctionType;
import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.FullyConnectedOptions;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.Operator;
import org.tensorflow.lite.schema.OperatorCode;
import org.tensorflow.lite.schema.QuantizationParameters;
import org.tensorflow.lite.schema.SoftmaxOptions;
import org.tensorflow.lite.schema.SubGraph;
import org.tensorflow.lite.schema.TensorType;

public final class Interpreter implements AutoCloseable {
    public static class Options {
        /**
         * Both setters only return this, ignoring the thread count and the XNNPACK choice that the
         * real Options applies.
         */
        public Options setNumThreads(int threads) { return this; }

        public Options setUseXNNPACK(boolean useXNNPACK) { return this; }
    }

    private final Model model;
    private final SubGraph graph;
    private boolean closed;

    public Interpreter(ByteBuffer modelBuffer, Options options) {
        // Any ByteBuffer is accepted here and the options are ignored, while the real Interpreter
        // requires a direct or memory-mapped buffer in native byte order.
        ByteBuffer bytes = modelBuffer.duplicate();
        if (!Model.ModelBufferHasIdentifier(bytes)) throw new IllegalArgumentException("Not a TensorFlow Lite model");
        model = Model.getRootAsModel(bytes);
        graph = model.subgraphs(0);
    }

    public int getInputTensorCount() { return open().inputsLength(); }

    public int getOutputTensorCount() { return open().outputsLength(); }

    public Tensor getInputTensor(int index) { return tensor(open().inputs(check(index, graph.inputsLength()))); }

    public Tensor getOutputTensor(int index) { return tensor(open().outputs(check(index, graph.outputsLength()))); }

    @Override
    public void close() { closed = true; }

    public void run(Object input, Object output) {
        float[][] values = new float[open().tensorsLength()][];
        for (int i = 0; i < values.length; i++) {
            org.tensorflow.lite.schema.Tensor tensor = graph.tensors(i);
            ByteBuffer data = model.buffers((int) tensor.buffer()).dataAsByteBuffer();
            if (data != null && data.hasRemaining()) values[i] = read(data, data.position(), tensor.type(), size(i));
        }
        int in = graph.inputs(0);
        // Only ByteBuffer input and output work here; arrays, which the real run also takes, fail
        // this cast with a ClassCastException.
        ByteBuffer source = (ByteBuffer) input;
        if (graph.tensors(in).type() != TensorType.FLOAT32 || source.capacity() != 4 * size(in)) {
            throw new IllegalArgumentException("Expected a FLOAT32 input buffer of " + 4 * size(in) + " bytes");
        }
        values[in] = read(source, 0, TensorType.FLOAT32, size(in));
        for (int k = 0; k < graph.operatorsLength(); k++) {
            Operator op = graph.operators(k);
            OperatorCode code = model.operatorCodes((int) op.opcodeIndex());
            int kind = Math.max(code.deprecatedBuiltinCode(), code.builtinCode());
            float[] x = values[op.inputs(0)];
            int[] shape = shape(op.inputs(0));
            float[] y;
            if (kind == BuiltinOperator.MEAN) {
                y = mean(x, shape, values[op.inputs(1)]);
            } else if (kind == BuiltinOperator.FULLY_CONNECTED) {
                y = dense(op, x, values);
            } else if (kind == BuiltinOperator.SOFTMAX) {
                SoftmaxOptions options = (SoftmaxOptions) op.builtinOptions(new SoftmaxOptions());
                y = softmax(x, shape[shape.length - 1], options == null ? 0f : options.beta());
            } else if (kind == BuiltinOperator.LOGISTIC) {
                y = new float[x.length];
                for (int i = 0; i < x.length; i++) y[i] = (float) (1 / (1 + Math.exp(-x[i])));
            } else {
                // Any operator outside these four throws here, though the real runtime implements
                // many more built-in operators.
                throw new UnsupportedOperationException("Unsupported operator " + BuiltinOperator.name(kind));
            }
            values[op.outputs(0)] = y;
        }
        int out = graph.outputs(0);
        ByteBuffer target = (ByteBuffer) output;
        if (graph.tensors(out).type() != TensorType.FLOAT32 || target.remaining() < 4 * size(out)) {
            throw new IllegalArgumentException("Expected a FLOAT32 output buffer of " + 4 * size(out) + " bytes");
        }
        for (float value : values[out]) target.putFloat(value);
    }

    private SubGraph open() {
        if (closed) throw new IllegalStateException("Interpreter has already been closed");
        return graph;
    }

    private static int check(int index, int count) {
        if (index < 0 || index >= count) throw new IllegalArgumentException("Invalid tensor index " + index);
        return index;
    }

    private Tensor tensor(int index) {
        int[] shape = shape(index);
        DataType type = DataType.valueOf(TensorType.name(graph.tensors(index).type()));
        QuantizationParameters q = graph.tensors(index).quantization();
        Tensor.QuantizationParams params = q == null || q.scaleLength() == 0 || q.zeroPointLength() == 0
            ? new Tensor.QuantizationParams(0f, 0)
            : new Tensor.QuantizationParams(q.scale(0), (int) q.zeroPoint(0));
        return new Tensor() {
            public int[] shape() { return shape.clone(); }

            public DataType dataType() { return type; }

            public QuantizationParams quantizationParams() { return params; }
        };
    }

    private int[] shape(int index) {
        int[] shape = new int[graph.tensors(index).shapeLength()];
        for (int i = 0; i < shape.length; i++) shape[i] = graph.tensors(index).shape(i);
        return shape;
    }

    private int size(int index) {
        int size = 1;
        for (int dimension : shape(index)) size *= dimension;
        return size;
    }

    private static float[] read(ByteBuffer buffer, int at, byte type, int count) {
        if (type != TensorType.FLOAT32 && type != TensorType.INT32) {
            throw new UnsupportedOperationException("Unsupported tensor type " + TensorType.name(type));
        }
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = type == TensorType.INT32 ? buffer.getInt(at + 4 * i) : buffer.getFloat(at + 4 * i);
        }
        return values;
    }

    private static float[] mean(float[] x, int[] shape, float[] axes) {
        if (shape.length != 4 || axes.length != 2 || axes[0] != 1 || axes[1] != 2) {
            // The real MEAN kernel reduces over any given axes; this stub throws for anything but
            // the spatial average.
            throw new UnsupportedOperationException("MEAN is only supported over axes [1, 2] of a 4-D tensor");
        }
        int channels = shape[3], area = shape[1] * shape[2];
        double[] sums = new double[shape[0] * channels];
        for (int i = 0; i < x.length; i++) sums[i / (area * channels) * channels + i % channels] += x[i];
        float[] y = new float[sums.length];
        for (int i = 0; i < y.length; i++) y[i] = (float) (sums[i] / area);
        return y;
    }

    private float[] dense(Operator op, float[] x, float[][] values) {
        int[] weightShape = shape(op.inputs(1));
        float[] w = values[op.inputs(1)];
        float[] bias = op.inputsLength() > 2 && op.inputs(2) >= 0 ? values[op.inputs(2)] : null;
        FullyConnectedOptions options = (FullyConnectedOptions) op.builtinOptions(new FullyConnectedOptions());
        byte activation = options == null ? ActivationFunctionType.NONE : options.fusedActivationFunction();
        if (activation != ActivationFunctionType.NONE && activation != ActivationFunctionType.RELU) {
            // RELU6 and the other fused activations that the real kernel supports throw here.
            throw new UnsupportedOperationException("Unsupported activation " + activation);
        }
        int units = weightShape[0], depth = weightShape[1];
        float[] y = new float[x.length / depth * units];
        for (int r = 0; r < y.length; r++) {
            double sum = bias == null ? 0 : bias[r % units];
            for (int i = 0; i < depth; i++) sum += x[r / units * depth + i] * w[r % units * depth + i];
            y[r] = (float) (activation == ActivationFunctionType.RELU ? Math.max(0, sum) : sum);
        }
        return y;
    }

    private static float[] softmax(float[] x, int row, float beta) {
        float[] y = new float[x.length];
        for (int r = 0; r < x.length; r += row) {
            double max = Double.NEGATIVE_INFINITY, sum = 0;
            for (int i = r; i < r + row; i++) max = Math.max(max, x[i]);
            for (int i = r; i < r + row; i++) sum += y[i] = (float) Math.exp(beta * (x[i] - max));
            for (int i = r; i < r + row; i++) y[i] /= sum;
        }
        return y;
    }
}
