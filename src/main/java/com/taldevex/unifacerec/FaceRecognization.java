/*
 * Finds faces in a bitmap and turns each into a 128-float descriptor using three TensorFlow Lite
 * models in sequence. A detector scores a 4x4 grid of anchor boxes on a 128x128 copy of the image,
 * and overlapping boxes are pruned. A landmark model then reads each face as a 112x112 crop, and
 * its 68 points define a tighter, aligned square. A recognizer turns that square, redrawn at
 * 150x150, into the descriptor. The interpreters, the GPU delegate and the detector output buffer
 * are static, so every instance shares one loaded model set until onDestroy clears it. Each
 * instance owns its own worker thread, which close stops.
 */
package com.taldevex.unifacerec;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

public class FaceRecognization {
    /**
     * Side of the square detector input; the detector output grid is 128 / 32 = 4 cells per side.
     */
    public static final int inputSize = 128;
    /**
     * Bytes per float channel value, used to size imgData.
     */
    private static final int numBytesPerChannel = 4;
    private static final int NUM_THREADS = 3;
    /**
     * Side of the square crop fed to the landmark model.
     */
    private static final int landmarkSize = 112;
    /**
     * Side of the square crop fed to the recognizer.
     */
    private static final int recognizeSize = 150;
    /**
     * A remaining box whose overlap with a kept box exceeds 0.4 is discarded during non-maximum
     * suppression.
     */
    private static final double IOU_THRESHOLD = 0.4;

    private static final String DETECT_MODEL_FILE = "detect.tflite";
    private static final String LANDMARK_MODEL_FILE = "landmark.tflite";
    private static final String RECOGNIZATION_MODEL_FILE = "recognization.tflite";

    /**
     * Shared by all instances; a non-null detector is what getModelOk treats as the loaded state.
     */
    private static Interpreter detector;
    private static Interpreter landmarker;
    private static Interpreter recognizer;
    /**
     * Shape 1x4x4x25: per grid cell, 5 anchors times (tx, ty, tw, th, confidence); every detection
     * run overwrites it.
     */
    private static float[][][][] detectOut = new float[1][inputSize / 32][inputSize / 32][25];
    private static GpuDelegate gpuDelegate;

    /**
     * Sized for one 128x128 RGB float image: 128*128*3*4 = 196608 bytes, in native byte order.
     */
    private ByteBuffer imgData;

    /**
     * A decoded box is kept only if its sigmoid confidence is strictly above this value.
     */
    public double scoreThreshold = 0.1;

    private HandlerThread handlerThread;
    private Handler handler;

    private Activity activity;
    private ResultCallback resultHandler;

    /**
     * Receives one 128-float row per detected face on the UI thread, or null when no face was
     * found.
     */
    public interface ResultCallback {
        void onRecognizeResult(float[][] feas);
    }

    public FaceRecognization(AssetManager assetManager, Activity activity, ResultCallback handler) {

        MappedByteBuffer dectModel = null;
        MappedByteBuffer landModel = null;
        MappedByteBuffer recognizeModel = null;
        this.activity = activity;
        this.resultHandler = handler;

        // When the static models already exist, the assets are not read and only the per-instance
        // thread and buffer are created.
        if (getModelOk()) {
            initialize();
            return;
        }

        try {
            dectModel = loadModelFileFromAssets(assetManager,
                    DETECT_MODEL_FILE);
            landModel = loadModelFileFromAssets(assetManager,
                    LANDMARK_MODEL_FILE);
            recognizeModel = loadModelFileFromAssets(assetManager,
                    RECOGNIZATION_MODEL_FILE);
            initialize(dectModel, landModel, recognizeModel);
        } catch (Exception e) {
            // Any failure to map or build a model surfaces as an unchecked exception from the
            // constructor.
            throw new RuntimeException(e);
        }
    }

    public FaceRecognization(String modelDir, Activity activity, ResultCallback handler) {
        MappedByteBuffer dectModel = null;
        MappedByteBuffer landModel = null;
        MappedByteBuffer recognizeModel = null;
        this.activity = activity;
        this.resultHandler = handler;

        // As in the asset constructor, modelDir is ignored once the static models are loaded.
        if (getModelOk()) {
            initialize();
            return;
        }

        try {
            dectModel = loadModelFileFromPath(new File(modelDir, DETECT_MODEL_FILE).getPath());
            landModel = loadModelFileFromPath(new File(modelDir, LANDMARK_MODEL_FILE).getPath());
            recognizeModel = loadModelFileFromPath(new File(modelDir, RECOGNIZATION_MODEL_FILE).getPath());
            initialize(dectModel, landModel, recognizeModel);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Static, so it reports whether any instance has loaded the models since the last onDestroy.
     */
    public static boolean getModelOk() {
        return detector != null;
    }

    /**
     * Per-instance setup only, used when the shared interpreters already exist.
     */
    private void initialize() {
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        imgData = ByteBuffer.allocateDirect(1 * inputSize * inputSize * 3 * numBytesPerChannel);
        imgData.order(ByteOrder.nativeOrder());
    }

    private void initialize(MappedByteBuffer dectModel, MappedByteBuffer landModel, MappedByteBuffer recognizeModel) {
        gpuDelegate = new GpuDelegate();
        Interpreter.Options options = new Interpreter.Options();
        options.setNumThreads(NUM_THREADS);
        options.addDelegate(gpuDelegate);

        Interpreter.Options options2 = new Interpreter.Options();
        options2.setNumThreads(NUM_THREADS);

        try {
            // The detector runs on the CPU with 3 threads; the landmark and recognition models use
            // the GPU delegate.
            detector = new Interpreter(dectModel, options2);
            landmarker = new Interpreter(landModel, options);
            recognizer = new Interpreter(recognizeModel, options);
        } catch (Exception e) {
            // Resetting all three keeps getModelOk false after a partial failure, so the next
            // constructor tries loading again.
            detector = null;
            landmarker = null;
            recognizer = null;
            throw new RuntimeException(e);
        }

        // Each instance gets its own "inference" thread, so background jobs from one instance run
        // in posting order.
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        imgData = ByteBuffer.allocateDirect(1 * inputSize * inputSize * 3 * numBytesPerChannel);
        imgData.order(ByteOrder.nativeOrder());
    }

    /**
     * Does nothing if the handler is null, so the runnable is then silently dropped.
     */
    private synchronized void runInBackground(final Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    /**
     * Maps the whole file read-only; the mapping stays valid after the file is closed.
     */
    private static MappedByteBuffer loadModelFileFromPath(String filepath) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(filepath, "r")) {
            FileChannel fc = raf.getChannel();
            long len = fc.size();
            return fc.map(FileChannel.MapMode.READ_ONLY, 0, len);
        }
    }

    /**
     * Maps only the asset's slice of the package file, from its start offset for its declared
     * length; openFd needs the asset to be stored uncompressed.
     */
    private static MappedByteBuffer loadModelFileFromAssets(AssetManager assetManager, String modelFilename)
            throws IOException {
        try (AssetFileDescriptor fileDescriptor = assetManager.openFd(modelFilename);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    /**
     * Only fitInput runs on the caller's thread; detection, landmarks and recognition run on the
     * worker thread, and the result is posted to the UI thread.
     */
    public void recongnizeInBackgroud(final Bitmap image) {
        final Bitmap bitmap = fitInput(image);
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // fitInput made the bitmap 128x128, so its pixels fill intValues row by row.
                int[] intValues = new int[inputSize * inputSize];
                bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                float[][][][] input = new float[1][inputSize][inputSize][3];

                for (int row = 0; row < inputSize; row++) {
                    for (int col = 0; col < inputSize; col++) {
                        int pixelValue = intValues[row * inputSize + col];
                        // Channels are copied as raw 0 to 255 values in R, G, B order, with no
                        // normalisation and the alpha byte dropped.
                        input[0][row][col][0] = (pixelValue >> 16) & 0xFF;
                        input[0][row][col][1] = (pixelValue >> 8) & 0xFF;
                        input[0][row][col][2] = (pixelValue) & 0xFF;

                    }
                }
                detector.run(input, detectOut);

                ArrayList<Box> boxes = getDetectResult(detectOut);
                if (boxes.isEmpty()) {
                    if (resultHandler != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Unlike recongnize, which returns an empty array, the background
                                // path reports no faces as null.
                                resultHandler.onRecognizeResult(null);//no faces
                            }
                        });
                    }
                    return;
                }
                float[][][][] landmarkInput = getLandmarkInput(boxes, bitmap);
                // 2 * 68 is an (x, y) pair for each of the 68 landmarks, in landmark-crop pixels.
                float[][] landmarkOut = new float[landmarkInput.length][2 * 68];
                landmarker.run(landmarkInput, landmarkOut);
                // Replaces the detector boxes with aligned squares built from the landmarks, one
                // per face in the same order.
                boxes = getLandmarkAlign(landmarkOut, boxes);
                float[][][][] recognizeInput = getRecognizeInput(boxes, bitmap);
                float[][] recognizeOut = new float[recognizeInput.length][128];
                recognizer.run(recognizeInput, recognizeOut);
                if (resultHandler != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resultHandler.onRecognizeResult(recognizeOut);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same pipeline as recongnizeInBackgroud but blocking on the caller's thread; returns one
     * 128-float row per face, or an empty array when none is found.
     */
    public float[][] recongnize(final Bitmap image) {
        final Bitmap bitmap = fitInput(image);
        int[] intValues = new int[inputSize * inputSize];
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        float[][][][] input = new float[1][inputSize][inputSize][3];

        for (int row = 0; row < inputSize; row++) {
            for (int col = 0; col < inputSize; col++) {
                int pixelValue = intValues[row * inputSize + col];
                input[0][row][col][0] = (pixelValue >> 16) & 0xFF;
                input[0][row][col][1] = (pixelValue >> 8) & 0xFF;
                input[0][row][col][2] = (pixelValue) & 0xFF;
            }
        }
        detector.run(input, detectOut);

        ArrayList<Box> boxes = getDetectResult(detectOut);
        if (boxes.isEmpty()) return new float[][]{};
        float[][][][] landmarkInput = getLandmarkInput(boxes, bitmap);
        float[][] landmarkOut = new float[landmarkInput.length][2 * 68];
        landmarker.run(landmarkInput, landmarkOut);
        boxes = getLandmarkAlign(landmarkOut, boxes);
        float[][][][] recognizeInput = getRecognizeInput(boxes, bitmap);
        float[][] recognizeOut = new float[recognizeInput.length][128];
        recognizer.run(recognizeInput, recognizeOut);
        return recognizeOut;
    }

    /**
     * The detector and the crops below read an inputSize square bitmap; any other size is padded
     * and scaled onto a new one, keeping its aspect ratio.
     */
    private static Bitmap fitInput(Bitmap bitmap) {
        if (bitmap.getWidth() == inputSize && bitmap.getHeight() == inputSize) return bitmap;
        Bitmap square = Bitmap.createBitmap(inputSize, inputSize, Bitmap.Config.ARGB_8888);
        ImageUtils.padResizeToSquare(bitmap, square, 0);
        return square;
    }

    /**
     * Crops each box from the 128x128 bitmap and letterboxes it into a 150x150 image whose unused
     * border stays zero. Example: w=60, h=40 scales by 150/60=2.5 to 150x100, padding
     * round(50*0.5)=25, so dRect is (0, 25, 150, 125).
     */
    private float[][][][] getRecognizeInput(ArrayList<Box> targets, Bitmap bitmap) {
        float[][][][] imgs = new float[targets.size()][recognizeSize][recognizeSize][3];
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        for (int i = 0; i < targets.size(); i++) {
            Box box = targets.get(i);
            int x1 = (int) (box.x), y1 = (int) (box.y), w = (int) (box.width), h = (int) (box.height);
            Rect srect = new Rect(x1, y1, w + x1, h + y1);
            Rect dRect;
            if (w > h) {
                int w1 = (int) (Math.round((1.0 * recognizeSize - h * (1.0 * recognizeSize / w)) * 0.5));
                int h1 = (int) (w1 + h * (1.0 * recognizeSize / w));
                dRect = new Rect(0, w1, recognizeSize, h1);
            } else if (h > w) {
                int w1 = (int) (Math.round((1.0 * recognizeSize - w * (1.0 * recognizeSize / h)) * 0.5));
                int h1 = (int) (w1 + w * (1.0 * recognizeSize / h));
                dRect = new Rect(w1, 0, h1, recognizeSize);
            } else {
                // A square box fills the whole target with no padding.
                dRect = new Rect(0, 0, recognizeSize, recognizeSize);
            }
            Bitmap scaleBmp = Bitmap.createBitmap(recognizeSize, recognizeSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaleBmp);
            canvas.drawBitmap(bitmap, srect, dRect, paint);

            int[] intValues = new int[recognizeSize * recognizeSize];
            scaleBmp.getPixels(intValues, 0, recognizeSize, 0, 0, recognizeSize, recognizeSize);
            for (int row = 0; row < recognizeSize; row++) {
                for (int col = 0; col < recognizeSize; col++) {
                    int pixelValue = intValues[row * recognizeSize + col];
                    imgs[i][row][col][0] = (pixelValue >> 16) & 0xFF;
                    imgs[i][row][col][1] = (pixelValue >> 8) & 0xFF;
                    imgs[i][row][col][2] = (pixelValue) & 0xFF;
                }
            }
        }
        return imgs;
    }

    /**
     * Converts each face's landmarks back to 128x128 image coordinates and builds an aligned
     * square from the eye and mouth centres; pos_info row i must belong to targets box i.
     */
    private ArrayList<Box> getLandmarkAlign(float[][] pos_info, ArrayList<Box> targets) {
        ArrayList<Box> rects = new ArrayList<Box>();
        for (int i = 0; i < targets.size(); i++) {
            Box box = targets.get(i);
            float[] poses = pos_info[i];
            // Same crop and letterbox geometry as getLandmarkInput: the box clamped to the input,
            // the longer side scaled to 112 and the shorter side centred with padding x or y,
            // which is subtracted before undoing the scale.
            double bx = Math.max(box.x, 0), by = Math.max(box.y, 0);
            double bw = Math.min(box.right, inputSize) - bx, bh = Math.min(box.bottom, inputSize) - by;
            double r = landmarkSize / Math.max(bw, bh);
            double w = bw * r, h = bh * r;
            double x = 0, y = 0;
            if (w < h)
                x = (h - w) / 2.0;
            else if (w > h)
                y = (w - h) / 2.0;
            double[][] pos = new double[68][2];
            for (int j = 0; j < 68; j++) {
                // Example: bx=10, by=20, bw=60, bh=40 gives r=112/60, w=112, h≈74.67, y≈18.67;
                // landmark (56, 56) maps to (56/112*60+10, 37.33/74.67*40+20) = (40, 40), the box
                // centre.
                pos[j][0] = (1.0 * poses[j * 2] - x) / w * bw + bx;
                pos[j][1] = (1.0 * poses[j * 2 + 1] - y) / h * bh + by;
            }
            // Points 36-41, 42-47 and 48-67 are averaged into the centres named eye1, eye2 and
            // lip.
            double[] eye1 = getCenterPoint(Arrays.copyOfRange(pos, 36, 42)),
                    eye2 = getCenterPoint(Arrays.copyOfRange(pos, 42, 48)),
                    lip = getCenterPoint(Arrays.copyOfRange(pos, 48, 68));
            // Side is the mean eye-to-mouth distance divided by 0.45, floored; two distances of 27
            // give 27/0.45 = 60.
            double size = Math.floor(
                    (Math.sqrt(
                            Math.pow(lip[0] - eye1[0], 2)
                                    + Math.pow(lip[1] - eye1[1], 2)
                    ) + Math.sqrt(
                            Math.pow(lip[0] - eye2[0], 2)
                                    + Math.pow(lip[1] - eye2[1], 2)
                    )) / 2.0 / 0.45
            );
            double[] center = getCenterPoint(new double[][]{eye1, eye2, lip});
            double cx = center[0], cy = center[1];
            // The square is centred horizontally on the centroid of the eyes and mouth, but starts
            // 0.43 of its side above it, and both offsets are clamped at 0.
            double x1 = Math.floor(Math.max(0, cx - size * 0.5));
            double y1 = Math.floor(Math.max(0, cy - size * 0.43));
            // Width and height are each capped at the side and at the detection box's own size
            // plus the new offset.
            rects.add(new Box(x1, y1, Math.min(size, box.width + x1), Math.min(size, box.height + y1)));
        }
        return rects;
    }

    /**
     * Decodes the 4x4 grid of anchor predictions into pixel boxes, then runs greedy non-maximum
     * suppression. Example: cell x=1, tx=0 gives cx=(1+0.5)/4=0.375, i.e. 48 px; anchor 0 with
     * tw=0 gives width 1.603231/4*128≈51.3 px, so the left edge is at about 22.35 px.
     */
    private ArrayList<Box> getDetectResult(float[][][][] detectOut) {
        float[][][] out = detectOut[0];
        int outW = inputSize / 32, outH = outW, numAnchors = 5;
        //TODO update Anchors if use your trained data
        float[][] anchors = new float[][]{
                {1.603231F, 2.094468F},
                {6.041143F, 7.080126F},
                {2.882459F, 3.518061F},
                {4.266906F, 5.178857F},
                {9.041765F, 10.66308F}};
        ArrayList<Box> boxes = new ArrayList<>();
        for (int y = 0; y < outW; y++) {
            for (int x = 0; x < outH; x++) {
                for (int b = 0; b < numAnchors; b++) {
                    double confidence = sigmoid(out[y][x][b * 5 + 4]);
                    if (confidence <= scoreThreshold) continue;
                    float tx = out[y][x][b * 5 + 0];
                    float ty = out[y][x][b * 5 + 1];
                    float tw = out[y][x][b * 5 + 2];
                    float th = out[y][x][b * 5 + 3];
                    // Sigmoid keeps each centre inside its own cell before dividing by the grid
                    // size into the 0 to 1 range.
                    double cx = (x + sigmoid(tx)) / outW;
                    double cy = (y + sigmoid(ty)) / outH;
                    double pw = anchors[b][0] / outW;
                    double ph = anchors[b][1] / outH;
                    // Anchor sizes are in grid-cell units, so dividing by 4 and scaling by exp of
                    // the raw output gives a fraction of the image.
                    double w = pw * Math.exp(tw);
                    double h = ph * Math.exp(th);
                    double px = (cx - w / 2) * inputSize;
                    double py = (cy - h / 2) * inputSize;
                    w *= inputSize;
                    h *= inputSize;
                    boxes.add(new Box(px, py, w, h, confidence));
                }
            }
        }
        ArrayList<Box> nms = new ArrayList<>();
        // Sorts by descending score so each kept box is the strongest remaining; equal scores keep
        // their grid order.
        Collections.sort(boxes, new Comparator<Box>() {
            @Override
            public int compare(Box lhs, Box rhs) {
                return Double.compare(rhs.score, lhs.score);
            }
        });
        // Each pass keeps the highest-scoring remaining box and removes all later boxes that
        // overlap it too much; an empty list returns empty.
        while (boxes.size() > 0) {
            Box temp = boxes.remove(0);
            nms.add(temp);
            Iterator<Box> it = boxes.iterator();
            while (it.hasNext()) {
                Box box = it.next();
                if (iou(temp, box) > IOU_THRESHOLD) {
                    it.remove();
                }
            }
        }
        return nms;
    }

    /**
     * Clamps each box to the 128x128 image, then letterboxes the crop into 112x112 with the longer
     * side filling it. Example: x=-5, y=10, right=50, bottom=80 gives a 50x70 crop scaled by 1.6
     * to 80x112, placed at (16, 0, 96, 112).
     */
    private float[][][][] getLandmarkInput(ArrayList<Box> targets, Bitmap bitmap) {
        float[][][][] imgs = new float[targets.size()][landmarkSize][landmarkSize][3];
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        for (int i = 0; i < targets.size(); i++) {
            Box box = targets.get(i);
            int x1 = (int) (Math.max(box.x, 0));
            int y1 = (int) (Math.max(box.y, 0));
            // Both the box's own extent and the image edge limit the crop; flooring keeps the Rect
            // integral.
            double w = Math.floor(Math.min(box.right - x1, inputSize - x1));
            double h = Math.floor(Math.min(box.bottom - y1, inputSize - y1));
            Rect srect = new Rect(x1, y1, (int) w + x1, (int) h + y1);
            Rect dRect;
            if (w > h) {
                int w1 = (int) (Math.round((1.0 * landmarkSize - h * (1.0 * landmarkSize / w)) * 0.5));
                int h1 = (int) (w1 + h * (1.0 * landmarkSize / w));
                dRect = new Rect(0, w1, landmarkSize, h1);
            } else {
                int w1 = (int) (Math.round((1.0 * landmarkSize - w * (1.0 * landmarkSize / h)) * 0.5));
                int h1 = (int) (w1 + w * (1.0 * landmarkSize / h));
                dRect = new Rect(w1, 0, h1, landmarkSize);
            }
            //crop img
            Bitmap scaleBmp = Bitmap.createBitmap(landmarkSize, landmarkSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaleBmp);
            canvas.drawBitmap(bitmap, srect, dRect, paint);

            int[] intValues = new int[landmarkSize * landmarkSize];
            scaleBmp.getPixels(intValues, 0, landmarkSize, 0, 0, landmarkSize, landmarkSize);
            for (int row = 0; row < landmarkSize; row++) {
                for (int col = 0; col < landmarkSize; col++) {
                    int pixelValue = intValues[row * landmarkSize + col];
                    imgs[i][row][col][0] = (pixelValue >> 16) & 0xFF;
                    imgs[i][row][col][1] = (pixelValue >> 8) & 0xFF;
                    imgs[i][row][col][2] = (pixelValue) & 0xFF;
                }
            }
        }
        return imgs;
    }


    /**
     * Intersection over union of two boxes, 0 when they do not overlap. Example: two 10x10 boxes
     * offset by 5 overlap by 50 of 150, giving 0.333, below the threshold.
     */
    private static double iou(Box a, Box b) {
        double intersectionW = Math.max(0, Math.min(a.right, b.right) - Math.max(a.left, b.left)),
                intersectionH = Math.max(0, Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top)),
                intersectionSize = intersectionW * intersectionH;
        return intersectionSize / (a.getArea() + b.getArea() - intersectionSize);
    }

    /**
     * Maps a raw model output to the range 0 to 1 for centre offsets and confidence.
     */
    private static double sigmoid(float num) {
        return 1.0 / (1 + Math.exp(-num));
    }

    /**
     * Mean of the given points; an empty array yields NaN coordinates.
     */
    private static double[] getCenterPoint(double[][] data) {
        double px = 0, py = 0;
        for (int i = 0; i < data.length; i++) {
            px += data[i][0];
            py += data[i][1];
        }
        return new double[]{px / data.length, py / data.length};
    }

    /**
     * Decodes a bundled asset image; BitmapFactory returns null when the stream cannot be decoded.
     */
    public Bitmap getTestImage(AssetManager assetManager) throws Exception {
        try (InputStream inputStream = assetManager.open("test256.png")) {
            return BitmapFactory.decodeStream(inputStream);
        }
    }

    /**
     * Returns the sum of squared differences without a square root, so it ranks pairs like the
     * true distance but on a squared scale; b must be at least as long as a.
     */
    public static double euclideanDistance(float[] a, float[] b) {
        double dist = 0;
        for (int i = 0; i < a.length; i++) {
            dist += Math.pow(a[i] - b[i], 2);
        }
        return dist;
    }

    /**
     * Writes the descriptors as a JSON array of number arrays using Float.toString; an empty list
     * gives "[]", and one row {0.5, 1.0} gives "[[0.5,1.0]]".
     */
    public static String jsonDescriptors(List<float[]> feas) {
        String result = "[", tmp;
        for (int i = 0; i < feas.size(); i++) {
            float[] fea = feas.get(i);
            tmp = "[";
            for (int j = 0; j < fea.length; j++) {
                tmp += Float.toString(fea[j]);
                if (j < fea.length - 1) tmp += ",";
            }
            tmp += "]";
            result += tmp;
            if (i < feas.size() - 1) result += ",";
        }
        result += "]";
        return result;
    }

    /**
     * Same output as the List overload, for the float[][] that recongnize returns.
     */
    public static String jsonDescriptors(float[][] feas) {
        String result = "[", tmp;
        for (int i = 0; i < feas.length; i++) {
            float[] fea = feas[i];
            tmp = "[";
            for (int j = 0; j < fea.length; j++) {
                tmp += Float.toString(fea[j]);
                if (j < fea.length - 1) tmp += ",";
            }
            tmp += "]";
            result += tmp;
            if (i < feas.length - 1) result += ",";
        }
        result += "]";
        return result;
    }

    /**
     * Stops this instance's worker thread once its already-queued jobs finish; the shared models
     * stay loaded for other instances.
     */
    public void close() {
        handlerThread.quitSafely();
    }

    /**
     * Releases the shared interpreters and delegate when loaded, then clears them in all cases so
     * the next constructor loads the models again.
     */
    public static void onDestroy() {
        if (getModelOk()) {
            detector.close();
            landmarker.close();
            recognizer.close();
            gpuDelegate.close();
        }
        detector = null;
        landmarker = null;
        recognizer = null;
        gpuDelegate = null;
    }
}
