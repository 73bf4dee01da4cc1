// Stand-in for TensorFlow Lite's Interpreter. The served library holds only Android native
// libraries, which don't load here, and a real interpreter would outgrow its callers, so this one
// is plain: a model is the 4 bytes "TFL3" at offset 4, then little-endian floats used as a bias.
// run() sets output value k (arrays flattened in order) to bias[k mod count] (0 with no bias)
// plus the mean of the k-th of as many equal shares of the flattened input, divided by 255.
package org.tensorflow.lite;

import org.tensorflow.lite.gpu.GpuDelegate;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class Interpreter {
    public static class Options {
        /**
         * Ignored here; TensorFlow Lite uses the given count of threads.
         */
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options addDelegate(GpuDelegate delegate) {
            return this;
        }
    }

    private final float[] bias;

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer buffer = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        byte[] identifier = new byte[4];
        if (buffer.remaining() < 8) {
            throw new IllegalArgumentException("The model is not a TensorFlow Lite model");
        }
        buffer.position(4);
        buffer.get(identifier);
        if (!"TFL3".equals(new String(identifier, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("The model is not a TensorFlow Lite model");
        }
        bias = new float[buffer.remaining() / 4];
        buffer.asFloatBuffer().get(bias);
    }

    /**
     * Takes nested float arrays only; TensorFlow Lite also takes ByteBuffers.
     */
    public void run(Object input, Object output) {
        float[] in = new float[count(input)];
        flatten(input, in, 0);
        float[] out = new float[count(output)];
        for (int k = 0; k < out.length; k++) {
            int from = (int) ((long) k * in.length / out.length);
            int to = (int) ((long) (k + 1) * in.length / out.length);
            double sum = 0;
            for (int i = from; i < to; i++) {
                sum += in[i];
            }
            out[k] = (bias.length == 0 ? 0 : bias[k % bias.length]) + (float) (to > from ? sum / (to - from) / 255 : 0);
        }
        fill(output, out, 0);
    }

    /**
     * Frees nothing here; in TensorFlow Lite a closed interpreter throws on run.
     */
    public void close() {
    }

    private static int count(Object array) {
        if (array instanceof float[]) {
            return ((float[]) array).length;
        }
        int total = 0;
        for (int i = 0; i < Array.getLength(array); i++) {
            total += count(Array.get(array, i));
        }
        return total;
    }

    private static int flatten(Object array, float[] into, int at) {
        if (array instanceof float[]) {
            float[] values = (float[]) array;
            System.arraycopy(values, 0, into, at, values.length);
            return at + values.length;
        }
        for (int i = 0; i < Array.getLength(array); i++) {
            at = flatten(Array.get(array, i), into, at);
        }
        return at;
    }

    private static int fill(Object array, float[] from, int at) {
        if (array instanceof float[]) {
            float[] values = (float[]) array;
            System.arraycopy(from, at, values, 0, values.length);
            return at + values.length;
        }
        for (int i = 0; i < Array.getLength(array); i++) {
            at = fill(Array.get(array, i), from, at);
        }
        return at;
    }
}
