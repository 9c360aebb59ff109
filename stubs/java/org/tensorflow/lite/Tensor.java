// JVM stand-in for the TensorFlow Lite runtime, used under Robolectric because the real native library is Android-only.
package org.tensorflow.lite;

public interface Tensor {
    int[] shape();

    DataType dataType();

    QuantizationParams quantizationParams();

    class QuantizationParams {
        private final float scale;
        private final int zeroPoint;

        public QuantizationParams(float scale, int zeroPoint) {
            this.scale = scale;
            this.zeroPoint = zeroPoint;
        }

        public float getScale() { return scale; }

        public int getZeroPoint() { return zeroPoint; }
    }
}
