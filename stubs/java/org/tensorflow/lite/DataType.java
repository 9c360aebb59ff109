// JVM stand-in for the TensorFlow Lite runtime, used under Robolectric because the real native library is Android-only.
package org.tensorflow.lite;

public enum DataType { FLOAT32, INT32, UINT8, INT64, STRING, BOOL, INT16, INT8 }
