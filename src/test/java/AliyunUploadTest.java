/*
 * Checks the AliyunUpload plug-in's upload call against a local HTTP server that records the body
 * and the x-oss-security-token header of requests for /videos/a/clip.mp4 and answers 200, and
 * answers 403 to any other path. Parameters carry the address and auth as Base64-encoded JSON, as
 * the plug-in receives them. Each test calls through a fresh PageExample and reads the callback
 * lines it printed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AliyunUploadTest {
    /**
     * Started before the page and stopped after each test, so ports are not held between tests.
     */
    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile; only the
     * last accepted body is kept.
     */
    private volatile byte[] received;
    private volatile String token;
    private PageExample page;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which params reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean allowed = exchange.getRequestURI().getPath().equals("/videos/a/clip.mp4");
            if (allowed) {
                received = body;
                token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
            }
            // -1 sends the status with no response body.
            exchange.sendResponseHeaders(allowed ? 200 : 403, -1);
            exchange.close();
        });
        server.start();
        page = new PageExample().start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The Endpoint is this server; bucket and FileName vary per test. With bucket "videos" and
     * FileName "a/clip.mp4" the test expects the accepted path.
     */
    private JSONObject params(String bucket, File file) {
        String address = "{\"Endpoint\":\"http://127.0.0.1:" + server.getAddress().getPort()
                + "\",\"Bucket\":\"" + bucket + "\",\"FileName\":\"a/clip.mp4\"}";
        JSONObject params = new JSONObject();
        params.put("UploadAddress", Base64.getEncoder().encodeToString(address.getBytes(StandardCharsets.UTF_8)));
        params.put("UploadAuth", Base64.getEncoder().encodeToString("{\"SecurityToken\":\"t1\"}".getBytes(StandardCharsets.UTF_8)));
        params.put("VideoId", "v-7");
        params.put("filePath", file.getPath());
        params.put("fileName", "clip.mp4");
        return params;
    }

    /**
     * Waits until a line shows status 0, 1 or 2; status 3 lines, the progress reports, do not end
     * the wait. Returns the live printed list, not a copy.
     */
    private List<String> upload(JSONObject params) throws Exception {
        page.call("AliyunUpload", "upload", new JSONArray(List.of(params)));
        FaceFixture.until(page, () -> page.printed.toString().matches(".*\"status\":[012].*"));
        return page.printed;
    }

    @Test
    public void uploadsTheFileInPartsThenReportsTheVideoId() throws Exception {
        // Seed 1 fixes the bytes. 2,500,000 bytes against steps of 1,048,576 give reports at
        // 1,048,576, 2,097,152 and 2,500,000.
        byte[] bytes = new byte[2_500_000];
        new Random(1).nextBytes(bytes);
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), bytes);

        List<String> printed = upload(params("videos", file));

        assertEquals(List.of(
                "AliyunUpload.upload -> {\"data\":{\"totalSize\":2500000,\"uploadedSize\":1048576},\"status\":3}",
                "AliyunUpload.upload -> {\"data\":{\"totalSize\":2500000,\"uploadedSize\":2097152},\"status\":3}",
                "AliyunUpload.upload -> {\"data\":{\"totalSize\":2500000,\"uploadedSize\":2500000},\"status\":3}",
                "AliyunUpload.upload -> {\"data\":\"v-7\",\"status\":1}"), printed);
        // Comparing against the whole file checks that the accepted body holds every byte, in
        // order.
        assertArrayEquals(bytes, received);
        assertEquals("t1", token);
    }

    @Test
    public void onlyTheFirstMissingParameterIsReported() throws Exception {
        JSONObject params = params("videos", new File("clip.mp4"));
        params.remove("VideoId");
        params.remove("filePath");
        params.put("UploadAuth", "");

        // VideoId, filePath and UploadAuth are all unusable, yet the expected single line names
        // only VideoId, with status 0.
        assertEquals(List.of("AliyunUpload.upload -> {\"data\":\"检查错误缺少参数：VideoId\",\"status\":0}"), upload(params));
    }

    @Test
    public void refusedOrMissingUploadsFail() throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), new byte[10]);

        // The refusal is expected as the second printed line, its data starting "HTTP 403" and
        // status 2.
        String refused = upload(params("other", file)).get(1);
        assertTrue(refused, refused.matches(".*\"data\":\"HTTP 403.*\"status\":2}"));

        // Cleared so get(0) reads the second upload's first line, not a leftover from the first.
        page.printed.clear();
        // The ".gone" path names no file, and the first line is expected to carry status 2.
        assertTrue(upload(params("videos", new File(file.getPath() + ".gone"))).get(0).endsWith("\"status\":2}"));
    }
}
