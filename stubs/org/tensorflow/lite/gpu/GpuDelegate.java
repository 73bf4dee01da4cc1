// Stand-in for TensorFlow Lite's GPU delegate (served only with Android-only native libraries):
// it holds nothing and computes nothing.
package org.tensorflow.lite.gpu;

public class GpuDelegate {
    /**
     * Frees no GPU resources here.
     */
    public void close() {
    }
}
