// Writes the two small placeholder models in src/main/assets (mean colour, dense layers, softmax /
// logistic), labels.txt and presence_config.json with the presence model's SHA-256. Its argument is
// the assets folder.
package com.fenbero.moneyreader.stubs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.tensorflow.lite.schema.ActivationFunctionType;
import org.tensorflow.lite.schema.BufferT;
import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.BuiltinOptions;
import org.tensorflow.lite.schema.BuiltinOptionsUnion;
import org.tensorflow.lite.schema.FullyConnectedOptionsT;
import org.tensorflow.lite.schema.ModelT;
import org.tensorflow.lite.schema.OperatorCodeT;
import org.tensorflow.lite.schema.OperatorT;
import org.tensorflow.lite.schema.SoftmaxOptionsT;
import org.tensorflow.lite.schema.SubGraphT;
import org.tensorflow.lite.schema.TensorT;
import org.tensorflow.lite.schema.TensorType;

/**
 * Writes placeholder models and their assets into the folder given as the only argument. Both
 * models average the RGB input; the classifier scores closeness to one reference colour per label
 * and the presence model scores colour saturation.
 */
public final class ModelWriter {
    static final int SIDE = 32;
    static final String[] LABELS = {"500", "1000", "2000", "5000", "10000", "background"};
    static final float[][] COLOURS = {
        {40, 170, 60}, {210, 60, 40}, {40, 90, 200}, {220, 200, 40}, {150, 50, 170}, {128, 128, 128}
    };
    static final float SHARPNESS = 0.0005f;

    private final List<TensorT> tensors = new ArrayList<>();
    private final List<BufferT> buffers = new ArrayList<>(Collections.singletonList(new BufferT()));
    private final List<OperatorT> operators = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();
    private final int input = tensor(TensorType.FLOAT32, new int[] {1, SIDE, SIDE, 3}, null);
    private final int mean = operator(BuiltinOperator.MEAN, null, 3,
        input, tensor(TensorType.INT32, new int[] {2}, new float[] {1, 2}));

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]);
        float[] weights = new float[18], biases = new float[6];
        for (int k = 0; k < 6; k++) {
            for (int c = 0; c < 3; c++) {
                // -s*|x - c_k|^2 without the |x|^2 term, which softmax cancels.
                weights[k * 3 + c] = 2 * SHARPNESS * COLOURS[k][c];
                biases[k] -= SHARPNESS * COLOURS[k][c] * COLOURS[k][c];
            }
        }
        ModelWriter classifier = new ModelWriter();
        int logits = classifier.dense(classifier.mean, weights, biases, true);
        SoftmaxOptionsT softmax = new SoftmaxOptionsT();
        softmax.setBeta(1f);
        classifier.write(folder.resolve("xof_classifier.tflite"),
            classifier.operator(BuiltinOperator.SOFTMAX, options(BuiltinOptions.SoftmaxOptions, softmax), 6, logits));

        // Six ReLU units hold r-g, g-b and b-r split by sign, so they sum to 2*(max-min). The score
        // is logistic(0.1*(max-min) - 5): grey, black and white give 0.007, a spread of 50 gives 0.5.
        float[] pairs = {1, -1, 0, -1, 1, 0, 0, 1, -1, 0, -1, 1, -1, 0, 1, 1, 0, -1};
        ModelWriter presence = new ModelWriter();
        int hidden = presence.dense(presence.mean, pairs, new float[6], false);
        int score = presence.dense(hidden, new float[] {.05f, .05f, .05f, .05f, .05f, .05f}, new float[] {-5}, true);
        byte[] model = presence.write(folder.resolve("banknote_presence.tflite"),
            presence.operator(BuiltinOperator.LOGISTIC, null, 1, score));

        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(model)) hash.append(String.format("%02x", b));
        String config = "{\"threshold\": 0.5, \"preprocess\": \"center_crop\", \"model_sha256\": \"" + hash + "\"}\n";
        Files.write(folder.resolve("presence_config.json"), config.getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("labels.txt"), (String.join("\n", LABELS) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static BuiltinOptionsUnion options(byte type, Object value) {
        BuiltinOptionsUnion union = new BuiltinOptionsUnion();
        union.setType(type);
        union.setValue(value);
        return union;
    }

    private int tensor(byte type, int[] shape, float[] data) {
        TensorT tensor = new TensorT();
        tensor.setType(type);
        tensor.setShape(shape);
        tensor.setName("t" + tensors.size());
        if (data != null) {
            ByteBuffer bytes = ByteBuffer.allocate(4 * data.length).order(ByteOrder.LITTLE_ENDIAN);
            for (float value : data) {
                if (type == TensorType.INT32) bytes.putInt((int) value); else bytes.putFloat(value);
            }
            int[] unsigned = new int[bytes.capacity()];
            for (int i = 0; i < unsigned.length; i++) unsigned[i] = bytes.get(i) & 0xFF;
            BufferT buffer = new BufferT();
            buffer.setData(unsigned);
            tensor.setBuffer(buffers.size());
            buffers.add(buffer);
        }
        tensors.add(tensor);
        return tensors.size() - 1;
    }

    private int operator(int code, BuiltinOptionsUnion options, int width, int... inputs) {
        if (!codes.contains(code)) codes.add(code);
        OperatorT operator = new OperatorT();
        operator.setOpcodeIndex(codes.indexOf(code));
        operator.setInputs(inputs);
        operator.setOutputs(new int[] {tensor(TensorType.FLOAT32, new int[] {1, width}, null)});
        if (options != null) operator.setBuiltinOptions(options);
        operators.add(operator);
        return operator.getOutputs()[0];
    }

    private int dense(int x, float[] weights, float[] biases, boolean linear) {
        FullyConnectedOptionsT options = new FullyConnectedOptionsT();
        options.setFusedActivationFunction(linear ? ActivationFunctionType.NONE : ActivationFunctionType.RELU);
        int units = biases.length;
        BuiltinOptionsUnion union = options(BuiltinOptions.FullyConnectedOptions, options);
        return operator(BuiltinOperator.FULLY_CONNECTED, union, units, x,
            tensor(TensorType.FLOAT32, new int[] {units, weights.length / units}, weights),
            tensor(TensorType.FLOAT32, new int[] {units}, biases));
    }

    private byte[] write(Path file, int output) throws IOException {
        SubGraphT graph = new SubGraphT();
        graph.setTensors(tensors.toArray(new TensorT[0]));
        graph.setInputs(new int[] {input});
        graph.setOutputs(new int[] {output});
        graph.setOperators(operators.toArray(new OperatorT[0]));
        graph.setName("main");
        OperatorCodeT[] opcodes = new OperatorCodeT[codes.size()];
        for (int i = 0; i < opcodes.length; i++) {
            opcodes[i] = new OperatorCodeT();
            opcodes[i].setDeprecatedBuiltinCode((byte) (int) codes.get(i));
            opcodes[i].setBuiltinCode(codes.get(i));
            opcodes[i].setVersion(1);
        }
        ModelT model = new ModelT();
        model.setVersion(3);
        model.setOperatorCodes(opcodes);
        model.setSubgraphs(new SubGraphT[] {graph});
        model.setBuffers(buffers.toArray(new BufferT[0]));
        byte[] bytes = model.serializeToBinary();
        Files.write(file, bytes);
        return bytes;
    }
}
