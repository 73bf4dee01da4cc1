/*
 * Builds inputs for the face tests: small model files whose body is a list of floats, a zip of the
 * three model files, a drawn grey face as a Bitmap or PNG file, and a local HTTP server that
 * serves fixed bytes by path. The remaining helpers drive a PageExample: until idles its looper
 * until a condition holds, and last and count read its printed lines while holding the same lock
 * PageExample.print takes, so they never see a half-added line.
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Models for the TensorFlow Lite stand-in, face pictures, and a server on 127.0.0.1 for them. */
class FaceFixture {
    /** A model file: the "TFL3" identifier, then the bias as little-endian floats. */
    static byte[] model(float... bias) {
        // 8 header bytes plus 4 per float: model() is 8 bytes, a 136-float landmark model 552.
        ByteBuffer buffer = ByteBuffer.allocate(8 + 4 * bias.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0x1c).put(new byte[]{'T', 'F', 'L', '3'});
        for (float value : bias) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    /** Detects one face in the centre cell: objectness 3 for anchor 1 of cell (1,1), -8 elsewhere. */
    static float[] oneFaceDetector() {
        // 400 values read as 16 cells of 25, each cell five anchors of five numbers: part = k % 5,
        // anchor = k % 25 / 5, cell = k / 25. Example: k = 134 is cell 5, anchor 1, part 4, so 3;
        // k = 129 is anchor 0, so -8.
        float[] bias = new float[400];
        for (int k = 0; k < 400; k++) {
            int part = k % 5;
            boolean chosen = k / 25 == 5 && k % 25 / 5 == 1;
            // Every anchor shares the same first four numbers; only part 4 singles out the chosen
            // one.
            bias[k] = part < 2 ? 2f : part == 2 ? -1.2f : part == 3 ? -1.3f : chosen ? 3f : -8f;
        }
        return bias;
    }

    /** 68 landmarks: eyes at (35,45) and (77,45), lips at (56,85), the rest at (56,56). */
    static float[] landmarks() {
        // Stored as x,y pairs: point j at indexes 2j and 2j+1.
        float[] bias = new float[136];
        for (int j = 0; j < 68; j++) {
            bias[2 * j] = j >= 36 && j < 42 ? 35 : j >= 42 && j < 48 ? 77 : 56;
            bias[2 * j + 1] = j >= 36 && j < 48 ? 45 : j >= 48 ? 85 : 56;
        }
        return bias;
    }

    /**
     * Entry names are fixed, in the order detect, landmark, recognize. The zip is closed before
     * toByteArray so its closing records are in the bytes.
     */
    static byte[] modelZip(byte[] detect, byte[] landmark, byte[] recognize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            String[] names = {"detect.tflite", "landmark.tflite", "recognization.tflite"};
            byte[][] files = {detect, landmark, recognize};
            for (int i = 0; i < 3; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(files[i]);
            }
        }
        return out.toByteArray();
    }

    static byte[] faceModelZip() throws IOException {
        // The recognizer model carries no floats, only the 8-byte header.
        return modelZip(model(oneFaceDetector()), model(landmarks()), model());
    }

    /** A grey face with eyes and a mouth, every grey lighter by shift. */
    static Bitmap face(int shift) {
        // 200x200: background grey 60, face oval 200, eyes 30 at (75,80) and (125,80), mouth bar
        // 90, each plus shift.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawColor(grey(60 + shift));
        paint.setColor(grey(200 + shift));
        canvas.drawOval(40, 25, 160, 175, paint);
        paint.setColor(grey(30 + shift));
        canvas.drawCircle(75, 80, 10, paint);
        canvas.drawCircle(125, 80, 10, paint);
        paint.setColor(grey(90 + shift));
        canvas.drawRect(75, 129, 125, 141, paint);
        return bitmap;
    }

    private static int grey(int value) {
        return Color.rgb(value, value, value);
    }

    /**
     * PNG is lossless, so the file decodes to the same pixels as the bitmap.
     */
    static File png(Bitmap bitmap) throws IOException {
        File file = File.createTempFile("face", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Answers a known path with its bytes and their length, and any other path with 404 and no
     * body. The handler runs on the server's threads and only reads files.
     */
    static HttpServer serve(Map<String, byte[]> files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the page until done holds, or five seconds have passed. */
    static void until(PageExample page, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks before each pass, so it returns at once if done already holds. 250 passes of
        // waitFor(20) give at least five seconds; on timeout it returns quietly and the caller's
        // assertions report the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            page.waitFor(20);
        }
    }

    /** The JSON of the last line printed with this prefix, or null. */
    static com.alibaba.fastjson.JSONObject last(PageExample page, String prefix) {
        // Scans from the newest line. The prefix must end right where the JSON starts, as in
        // "Facerec.prepareModel -> ".
        synchronized (page.printed) {
            for (int i = page.printed.size() - 1; i >= 0; i--) {
                if (page.printed.get(i).startsWith(prefix)) {
                    return com.alibaba.fastjson.JSON.parseObject(page.printed.get(i).substring(prefix.length()));
                }
            }
        }
        return null;
    }

    /**
     * A prefix without the colon, like "Facerec event onCompared", counts every such event line.
     */
    static long count(PageExample page, String prefix) {
        synchronized (page.printed) {
            return page.printed.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }
}
