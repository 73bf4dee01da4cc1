/*
 * Tests the Facerec module and the face classes it uses: model download and unpacking, descriptors
 * of local and downloaded pictures, camera comparison until stopped, option defaults, merging of
 * overlapping boxes, fitting large pictures, landmark mapping and zip unpacking. Most tests go
 * through PageExample calls and read printed lines; the others build FaceRecognization or
 * Recognizer directly on model files that modelDir writes, and reach private methods by
 * reflection. Each test calls FaceRecognization.onDestroy, starts a new page, and serves a good
 * model zip, a bad one and the face picture.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.taldevex.unifacerec.Box;
import com.taldevex.unifacerec.FaceRecognization;
import com.taldevex.unifacerec.FacerecModule;
import com.taldevex.unifacerec.FileUtil;
import com.taldevex.unifacerec.ImageUtils;
import com.taldevex.unifacerec.Recognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageExample.DeviceCamera.class)
public class FacerecModuleTest {
    private HttpServer server;
    private PageExample page;
    private File facePicture;

    @Before
    public void setUp() throws Exception {
        // Runs before the page starts, ahead of any model preparation in the test.
        FaceRecognization.onDestroy();
        page = new PageExample().start();
        facePicture = FaceFixture.png(FaceFixture.face(0));
        // /bad.zip holds three 16-byte zero files: they unzip, so prepareModel reports ok, but
        // initRecognize is expected to refuse them.
        server = FaceFixture.serve(Map.of(
                "/model.zip", FaceFixture.faceModelZip(),
                "/bad.zip", FaceFixture.modelZip(new byte[16], new byte[16], new byte[16]),
                "/face.png", Files.readAllBytes(facePicture.toPath())));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void call(String method, Object... args) throws Exception {
        page.call("Facerec", method, new JSONArray(List.of(args)));
    }

    /**
     * last returns the newest matching line, so a test that prepares twice clears printed in
     * between.
     */
    private JSONObject prepare(String path) throws Exception {
        call("prepareModel", FaceFixture.url(server, path));
        FaceFixture.until(page, () -> FaceFixture.last(page, "Facerec.prepareModel -> ") != null);
        return FaceFixture.last(page, "Facerec.prepareModel -> ");
    }

    /**
     * No wait: the test relies on the descriptor callback being printed before the call returns.
     */
    private JSONArray descriptors() throws Exception {
        call("getLocalImageDescriptor", facePicture.getPath());
        return FaceFixture.last(page, "Facerec.getLocalImageDescriptor -> ").getJSONArray("data");
    }

    @Test
    public void preparesTheModelOrSaysWhyNot() throws Exception {
        // Nothing is expected to answer on port 1, so only a false ok and some message are
        // checked.
        call("prepareModel", "http://127.0.0.1:1/model.zip");
        FaceFixture.until(page, () -> FaceFixture.last(page, "Facerec.prepareModel -> ") != null);
        JSONObject failed = FaceFixture.last(page, "Facerec.prepareModel -> ");
        assertFalse(failed.getBoolean("ok"));
        assertNotNull(failed.getString("message"));

        page.printed.clear();
        assertEquals("{\"ok\":false,\"message\":\"Download failed: HTTP 404\"}", prepare("/missing.zip").toJSONString());

        page.printed.clear();
        assertTrue(prepare("/model.zip").getBoolean("ok"));
        // Progress events come before the callback, so the last event, at 100, is second to last.
        assertTrue(page.printed.get(0).startsWith("Facerec event onModelLoadProgress: {\"detail\":"));
        assertEquals("Facerec event onModelLoadProgress: {\"detail\":100}", page.printed.get(page.printed.size() - 2));
    }

    @Test
    public void describesLocalAndNetworkImagesAlike() throws Exception {
        prepare("/model.zip");
        JSONArray local = descriptors();
        assertEquals(1, local.size());
        assertEquals(128, local.getJSONArray(0).size());

        call("getNetworkImageDescriptor", FaceFixture.url(server, "/face.png"));
        FaceFixture.until(page, () -> FaceFixture.last(page, "Facerec.getNetworkImageDescriptor -> ") != null);
        // The downloaded copy of the same PNG must give exactly the same descriptors as the local
        // file.
        assertEquals(local, FaceFixture.last(page, "Facerec.getNetworkImageDescriptor -> ").getJSONArray("data"));
    }

    @Test
    public void comparesCameraPhotosWithTheBaseUntilStopped() throws Exception {
        prepare("/model.zip");
        JSONObject options = new JSONObject();
        options.put("compareBase", descriptors());
        options.put("detectInterval", 100);
        call("initRecognize", options);
        assertTrue(FaceFixture.last(page, "Facerec.initRecognize -> ").getBoolean("ok"));

        // Set before starting so the first preview frame already shows the face.
        PageExample.seen = FaceFixture.face(0);
        call("startRecognize");
        FaceFixture.until(page, () -> FaceFixture.count(page, "Facerec event onCompared") >= 2);
        double same = FaceFixture.last(page, "Facerec event onCompared: ").getDoubleValue("detail");

        // A blank picture; the test expects its compared value to exceed the face's.
        PageExample.seen = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        page.waitFor(400);
        double other = FaceFixture.last(page, "Facerec event onCompared: ").getDoubleValue("detail");
        assertTrue(same + " < " + other, same < other);

        call("stopRecognize");
        // The first wait lets frames already posted drain; the count must then stay fixed over the
        // next 400 ms.
        page.waitFor(500);
        long events = FaceFixture.count(page, "Facerec event onCompared");
        page.waitFor(400);
        assertEquals(events, FaceFixture.count(page, "Facerec event onCompared"));

        // A raised detection threshold reaches the built recognizer, so the face is not found.
        options.put("detectScoreThreshold", 0.999);
        call("initRecognize", options);
        PageExample.seen = FaceFixture.face(0);
        call("startRecognize");
        // Waits for two events past the earlier count, then expects exactly 1.0.
        FaceFixture.until(page, () -> FaceFixture.count(page, "Facerec event onCompared") >= events + 2);
        assertEquals(1.0, FaceFixture.last(page, "Facerec event onCompared: ").getDoubleValue("detail"), 0);
    }

    @Test
    public void aDeviceWithOnlyAFrontCameraComparesItsPhotos() throws Exception {
        // Drops the two cameras start() added and leaves only a front camera at id 0.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        prepare("/model.zip");
        call("initRecognize", new JSONObject(Map.of("compareBase", descriptors())));
        PageExample.seen = FaceFixture.face(0);
        call("startRecognize");
        FaceFixture.until(page, () -> FaceFixture.count(page, "Facerec event onCompared") > 0);
        assertTrue(FaceFixture.last(page, "Facerec event onCompared: ").getDoubleValue("detail") < 1);
    }

    @Test
    public void initRecognizeRefusesAMissingBaseOrModelsThatAreNotTFLite() throws Exception {
        // One base descriptor of 128 values, all 0.5.
        JSONArray base = new JSONArray(List.of(new JSONArray(new ArrayList<>(java.util.Collections.nCopies(128, 0.5)))));
        assertTrue(prepare("/bad.zip").getBoolean("ok"));

        // Options with no compareBase are refused before any model is opened.
        call("initRecognize", new JSONObject());
        JSONObject missing = FaceFixture.last(page, "Facerec.initRecognize -> ");
        assertEquals("{\"ok\":false,\"message\":\"Parse CompareBase Fail\"}", missing.toJSONString());

        call("initRecognize", new JSONObject(Map.of("compareBase", base)));
        JSONObject refused = FaceFixture.last(page, "Facerec.initRecognize -> ");
        assertFalse(refused.getBoolean("ok"));
        assertTrue(refused.getString("message"), refused.getString("message").contains("TensorFlow Lite"));
    }

    @Test
    public void optionsDefaultAndCompareLastFollowsTheLastMatch() throws Exception {
        float[] base = new float[128];
        // Private, so reached by reflection.
        Method parse = FacerecModule.class.getDeclaredMethod("parseRecognizeOption", JSONObject.class);
        parse.setAccessible(true);
        Recognizer.Options options = (Recognizer.Options) parse.invoke(new FacerecModule(), new JSONObject(Map.of("compareBase", new float[][]{base})));
        // Defaults when only compareBase is given: interval 1000, both thresholds 0.3, mode
        // COMPARE_INPUT; compareMode 1 selects COMPARE_LAST.
        assertEquals(1000, (int) options.detectInterval);
        assertEquals(0.3, options.detectScoreThreshold, 0);
        assertEquals(0.3, options.recognizeThreshold, 0);
        assertEquals(Recognizer.CompareMode.COMPARE_INPUT, options.mode);
        options = (Recognizer.Options) parse.invoke(new FacerecModule(), new JSONObject(Map.of("compareBase", new float[][]{base}, "compareMode", 1)));
        assertEquals(Recognizer.CompareMode.COMPARE_LAST, options.mode);

        List<Double> compared = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recognizer recognizer = new Recognizer(modelDir(FaceFixture.oneFaceDetector()), activity, activity, options, compared::add);
        float[] first = base.clone();
        first[0] = 0.3f;
        float[] second = first.clone();
        second[1] = 0.2f;
        // Base is all zeros. First differs from it by 0.3 at index 0, giving 0.3² = 0.09. Second
        // differs from first by 0.2 at index 1 only, giving 0.04; against the base it would be
        // 0.09 + 0.04 = 0.13, so 0.04 shows second was compared with first.
        recognizer.onRecognizeResult(new float[][]{first});
        recognizer.onRecognizeResult(new float[][]{second});
        assertEquals(0.09, compared.get(0), 1e-6);
        assertEquals(0.04, compared.get(1), 1e-6);
    }

    @Test
    public void overlappingDetectionsGiveOneFace() throws Exception {
        // Every value -8 except the two boxes set below.
        float[] detect = new float[400];
        java.util.Arrays.fill(detect, -8f);
        // Two 40x40 boxes in cell (row 2, column 0), anchors 0 and 2, at (6,50) and (8,52).
        setBox(detect, 0, 26, 70, 1.603231, 2.094468);
        setBox(detect, 2, 28, 72, 2.882459, 3.518061);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FaceRecognization recognization = new FaceRecognization(modelDir(detect), activity, null);
        Bitmap black = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        // The boxes (6,50)-(46,90) and (8,52)-(48,92) share 38x38 = 1444 of a 1756 union, about
        // 0.82, and one face is expected.
        assertEquals(1, recognization.recongnize(black).length);
    }

    @Test
    public void aPictureLargerThanTheInputIsFittedToIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FaceRecognization recognization = new FaceRecognization(modelDir(FaceFixture.oneFaceDetector()), activity, null);
        // The 200x200 face, fitted by hand into 128x128 at scale 0.64, must give the same result
        // as passing the large face itself.
        Bitmap fitted = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        ImageUtils.padResizeToSquare(FaceFixture.face(0), fitted, 0);
        assertArrayEquals(recognization.recongnize(fitted), recognization.recongnize(FaceFixture.face(0)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void landmarksOfABoxPastTheTopLeftCornerMapBackThroughItsClampedCrop() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FaceRecognization recognization = new FaceRecognization(modelDir(FaceFixture.oneFaceDetector()), activity, null);
        Method align = FaceRecognization.class.getDeclaredMethod("getLandmarkAlign", float[][].class, ArrayList.class);
        align.setAccessible(true);
        // The crop is (0,0)-(80,80), so the eyes land at (25,32.1) and (55,32.1), the lips at (40,60.7).
        ArrayList<Box> boxes = new ArrayList<>(List.of(new Box(-20, -20, 100, 100)));
        Box face = ((List<Box>) align.invoke(recognization, new float[][]{FaceFixture.landmarks()}, boxes)).get(0);
        // Pins the aligned box's x, y and width as printed floats.
        assertEquals("4.0 11.0 71.0", face.x + " " + face.y + " " + face.width);
    }

    private static void setBox(float[] detect, int anchor, double cx, double cy, double anchorW, double anchorH) {
        // Cell index 2·4 = 8, row 2 and column 0 in a 4-wide grid, times 25 values, plus 5 per
        // anchor: anchor 2 starts at 210.
        int at = (2 * 4) * 25 + anchor * 5;
        // logit inverts the sigmoid: x 26/32 = 0.8125 gives ln(0.8125/0.1875) ≈ 1.466; y subtracts
        // row 2, so 70/32 − 2 = 0.1875.
        detect[at] = (float) logit(cx / 32);
        detect[at + 1] = (float) logit(cy / 32 - 2);
        // Stores log(40 / (anchorW·32)), so exp of the value times anchorW·32 gives back the
        // 40-pixel size.
        detect[at + 2] = (float) Math.log(40 / (anchorW * 32));
        detect[at + 3] = (float) Math.log(40 / (anchorH * 32));
        detect[at + 4] = 3f;
    }

    private static double logit(double p) {
        return Math.log(p / (1 - p));
    }

    /**
     * Same file names as modelZip; only the detector's floats vary between tests.
     */
    private static String modelDir(float[] detect) throws IOException {
        File dir = Files.createTempDirectory("model").toFile();
        Files.write(new File(dir, "detect.tflite").toPath(), FaceFixture.model(detect));
        Files.write(new File(dir, "landmark.tflite").toPath(), FaceFixture.model(FaceFixture.landmarks()));
        Files.write(new File(dir, "recognization.tflite").toPath(), FaceFixture.model());
        return dir.getPath();
    }

    @Test
    public void unzipMakesFoldersAndRefusesAnEntryOutsideTheModelFolder() throws Exception {
        File dir = Files.createTempDirectory("unzip").toFile();
        File foldered = new File(dir, "foldered.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(foldered))) {
            // A folder entry followed by a file inside it; the file must appear under the created
            // folder.
            out.putNextEntry(new ZipEntry("docs/"));
            out.putNextEntry(new ZipEntry("docs/readme.txt"));
            out.write(1);
        }
        FileUtil.unzipFile(foldered, dir.getPath());
        assertTrue(new File(dir, "docs/readme.txt").isFile());

        File zip = new File(dir, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../" points one level above the target folder, where the test checks nothing
            // appears.
            out.putNextEntry(new ZipEntry("../outside.tflite"));
            out.write(1);
        }
        File target = new File(dir, "model");
        target.mkdirs();
        try {
            FileUtil.unzipFile(zip, target.getPath());
            // Thrown inside try but not an IOException, so the catch below passes it on and the
            // test fails.
            throw new AssertionError("unzipped outside the folder");
        } catch (IOException expected) {
            assertFalse(new File(dir, "outside.tflite").exists());
        }
    }
}
