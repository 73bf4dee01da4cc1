/*
 * Tests the face-recognition view on a Robolectric page whose camera is the
 * PageExample.DeviceCamera shadow, which takes its photos of whatever picture PageExample.seen
 * holds. setUp serves a face model zip from a local HTTP server, sets detection props, prepares
 * the model and starts the preview, waiting between steps for replies printed by the page. Tests
 * then show a series of shifted face pictures, one per photo, and check the onDone event, the
 * descriptors it carries and whether photos keep being taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.taldevex.unifacerec.FaceRecognization;
import com.taldevex.unifacerec.FacerecView;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageExample.DeviceCamera.class)
public class FacerecViewTest {
    /**
     * Local server that hands out the model zip; tearDown stops it after every test.
     */
    private HttpServer server;
    private PageExample page;

    @Before
    public void setUp() throws Exception {
        FaceRecognization.onDestroy();
        server = FaceFixture.serve(Map.of("/model.zip", FaceFixture.faceModelZip()));
        page = new PageExample().start();
        // These props set how often and how many times a face is detected and the band of
        // distances; test one checks the two reported descriptors against that band.
        page.setProp("FacerecView", "detectInterval", 100);
        page.setProp("FacerecView", "minDetectCount", 3);
        page.setProp("FacerecView", "minAcceptDistance", 0.03);
        page.setProp("FacerecView", "maxAcceptDistance", 0.2);
        page.call("FacerecView", "prepareModel", new JSONArray(List.of(FaceFixture.url(server, "/model.zip"))));
        // prepareModel replies asynchronously, so startPreview waits until that reply has been
        // printed; until polls the page for it.
        FaceFixture.until(page, () -> FaceFixture.last(page, "FacerecView.prepareModel -> ") != null);
        page.call("FacerecView", "startPreview", new JSONArray(List.of(400)));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Shows the camera each picture in turn, for one photo each. */
    private void showFaces(int... shifts) throws Exception {
        // The first picture is in view before startRecognize, so the first photo taken after
        // recognition starts already shows it.
        PageExample.seen = FaceFixture.face(shifts[0]);
        page.call("FacerecView", "startRecognize", null);
        for (int shift : shifts) {
            // Each picture stays until the photo counter passes the value read before the picture
            // was switched.
            int photo = PageExample.photos.get();
            PageExample.seen = FaceFixture.face(shift);
            FaceFixture.until(page, () -> PageExample.photos.get() > photo);
        }
    }

    @Test
    public void reportsTwoDescriptorsInsideTheAcceptBand() throws Exception {
        // onReady with detail 1 is the first line printed, ahead of the prepareModel reply.
        assertEquals("FacerecView event onReady: {\"detail\":1}", page.printed.get(0));
        assertEquals("{\"ok\":true}", FaceFixture.last(page, "FacerecView.prepareModel -> ").toJSONString());
        JSONObject preview = FaceFixture.last(page, "FacerecView.startPreview -> ");
        // startPreview was asked for 400 but reports a 640x480 preview.
        assertEquals(640, preview.getIntValue("width"));
        assertEquals(480, preview.getIntValue("height"));

        // With shifts 0, 8, 16 and 24, onDone must carry exactly two descriptors of 128 floats,
        // whose Euclidean distance falls strictly between 0.03 and 0.2.
        showFaces(0, 8, 16, 24);
        FaceFixture.until(page, () -> FaceFixture.last(page, "FacerecView event onDone: ") != null);
        JSONArray done = FaceFixture.last(page, "FacerecView event onDone: ").getJSONArray("detail");
        assertEquals(2, done.size());
        float[] first = done.getObject(0, float[].class), second = done.getObject(1, float[].class);
        assertEquals(128, first.length);
        double distance = FaceRecognization.euclideanDistance(first, second);
        assertTrue(String.valueOf(distance), distance > 0.03 && distance < 0.2);

        // Once onDone has come, the photo count must not move for 400 ms.
        int photos = PageExample.photos.get();
        page.waitFor(400);
        assertEquals(photos, PageExample.photos.get());
    }

    @Test
    public void pairsTooAlikeOrTooFarGiveNoDoneAndPhotosGoOnUntilDestroyed() throws Exception {
        // Repeated shift 0 and the jumps to 60 and 120 must give no onDone, and photos keep coming
        // after the last picture.
        showFaces(0, 0, 0, 0, 60, 120);
        page.waitFor(300);
        assertEquals(0, FaceFixture.count(page, "FacerecView event onDone"));
        int photos = PageExample.photos.get();
        page.waitFor(300);
        assertTrue(PageExample.photos.get() > photos);

        // After closing, a 200 ms wait lets any photo under way finish before the count is read;
        // none may follow.
        page.close();
        page.waitFor(200);
        photos = PageExample.photos.get();
        page.waitFor(300);
        assertEquals(photos, PageExample.photos.get());
    }

    @Test
    public void destroyingBeforeTheSurfaceCameIsQuiet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with null arguments and destroyed at once, before any preview surface exists, the
        // view must not throw; there is no other assert.
        new FacerecView(new UniSDKInstance(activity, (source, event, params) -> { }), null, null).destroy();
    }
}
