package com.taldevex.unifacerec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Camera frame and image helpers for the face pipeline.
 */
public class ImageUtils {

    /**
     * Size of an NV21 frame: a full Y plane and interleaved V/U at half resolution, rounded up.
     */
    public static int getYUVByteSize(final int height, final int width) {
        // Odd sizes round up, so a 5x3 frame takes 15 + 2*3*2 = 27 bytes.
        return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
    }

    /**
     * Converts an NV21 (YUV420SP, V before U) frame to ARGB_8888 pixels with the BT.601 video-range
     * formulas.
     */
    public static void convertYUV420SPToARGB8888(byte[] nv21, int width, int height, int[] argb) {
        int uvStart = width * height;
        int uvRowSize = ((width + 1) / 2) * 2;
        for (int row = 0; row < height; row++) {
            // Two image rows share one chroma row.
            int uvRow = uvStart + (row / 2) * uvRowSize;
            for (int col = 0; col < width; col++) {
                // Values below the video-range black level 16 are treated as black.
                int y = Math.max(0, (nv21[row * width + col] & 0xFF) - 16);
                int v = (nv21[uvRow + (col / 2) * 2] & 0xFF) - 128;
                int u = (nv21[uvRow + (col / 2) * 2 + 1] & 0xFF) - 128;
                // 298/256 is about 1.164. Y=235 with U=V=128 gives (298*219+128)>>8 = 255, so
                // white round-trips.
                int r = clamp((298 * y + 409 * v + 128) >> 8);
                int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * y + 516 * u + 128) >> 8);
                argb[row * width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Clears dst, then draws src turned by rotation degrees and scaled so that its longer side
     * fills dst, centred; the rest of dst stays 0.
     */
    public static void padResizeToSquare(Bitmap src, Bitmap dst, int rotation) {
        dst.eraseColor(0);
        // Scale uses src's longer side before rotation, so a 90-degree turn still fits. A 640x480
        // src into 128x128 gives 0.2, which draws 128x96 with 16-pixel bands above and below.
        float scale = Math.min(dst.getWidth(), dst.getHeight()) / (float) Math.max(src.getWidth(), src.getHeight());
        Matrix matrix = new Matrix();
        // Each post step applies after the ones before it: centre src on the origin, rotate,
        // scale, then move to dst's centre.
        matrix.postTranslate(-src.getWidth() / 2f, -src.getHeight() / 2f);
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        matrix.postTranslate(dst.getWidth() / 2f, dst.getHeight() / 2f);
        new Canvas(dst).drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Decodes the image file at path as an ARGB_8888 Bitmap.
     */
    public static Bitmap getImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Returns null when decoding fails. A bitmap decoded in another config is copied, so
        // callers always get ARGB_8888.
        if (bitmap != null && bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        return bitmap;
    }
}
