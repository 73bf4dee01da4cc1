/*
 * Runs the decoder tasks ab to aq directly against a VideoDecodeController and checks the fields
 * each one sets, clears or leaves alone. Tasks are built either by constructor or by a static a
 * factory, and each test plugs lambdas into the controller's parts to record, in the calls list,
 * which methods a task reaches and in what order.
 */
package com.tencent.liteav.videoconsumer.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.liteav.videobase.base.TakeSnapshotListener;
import com.tencent.liteav.videobase.common.EncodedVideoFrame;
import com.tencent.liteav.videobase.videobase.h;
import com.tencent.liteav.videoconsumer.consumer.ServerVideoConsumerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DecoderTasksTest {
    /**
     * JUnit makes a new test object per test, so each test gets a fresh controller and an empty
     * call record.
     */
    private final VideoDecodeController controller = new VideoDecodeController();
    private final List<String> calls = new ArrayList<>();

    /**
     * Records listener calls as "h.b" to "h.e" so their order can be compared with the other
     * parts' calls.
     */
    private final VideoDecodeController.Listener listener = new VideoDecodeController.Listener() {
        public void b() {
            calls.add("h.b");
        }

        public void c() {
            calls.add("h.c");
        }

        public void d() {
            calls.add("h.d");
        }

        public void e() {
            calls.add("h.e");
        }
    };

    @Test
    public void resetReleasesFramesAndDropsTheDecodingParts() {
        // On a fresh controller, with no decoder, renderer or listener set, ab must run without
        // failing and leave k false.
        new ab(controller).run();
        assertFalse(controller.k);

        EncodedVideoFrame frame = new EncodedVideoFrame();
        frame.data = ByteBuffer.allocate(4);
        // The null entry checks that ab skips it while releasing the frames.
        controller.n.add(frame);
        controller.n.add(null);
        controller.k = true;
        controller.f = reason -> calls.add("f.a(" + reason + ")");
        controller.g = () -> calls.add("g.b");
        controller.h_3 = listener;
        controller.d_3.j = 5;
        // Builds an EGL core so ab can be seen to release it.
        controller.f();
        new ab(controller).run();

        // ab calls the decoder with reason 1 before the renderer's b, releases the frame, empties
        // n, clears k, the listener and the renderer, resets d_3.j from 5 to 0 and drops the EGL
        // core.
        assertEquals(List.of("f.a(1)", "g.b"), calls);
        assertNull(frame.data);
        assertTrue(controller.n.isEmpty());
        assertFalse(controller.k);
        assertNull(controller.h_3);
        assertNull(controller.g);
        assertEquals(0, controller.d_3.j);
        assertNull(controller.j);
    }

    @Test
    public void strategyChangesOnlyWhenItDiffers() {
        new ac(controller, VideoDecodeController.DecodeStrategy.FORCE_HARDWARE).run();
        assertEquals(VideoDecodeController.DecodeStrategy.FORCE_HARDWARE, controller.c_3.g);
        // On a first change to FORCE_HARDWARE, ac stores it and sets H to 3.
        assertEquals(3, controller.c_3.H);

        controller.c_3.h_3 = "decoder";
        controller.c_3.H = 7;
        // The same strategy again must leave the hand-set h_3 and H = 7 untouched.
        new ac(controller, VideoDecodeController.DecodeStrategy.FORCE_HARDWARE).run();
        assertEquals("decoder", controller.c_3.h_3);
        assertEquals(7, controller.c_3.H);

        new ac(controller, VideoDecodeController.DecodeStrategy.PREFER_SOFTWARE).run();
        // A different strategy, PREFER_SOFTWARE, sets H to 1 and clears h_3.
        assertEquals(1, controller.c_3.H);
        assertNull(controller.c_3.h_3);
    }

    @Test
    public void failureIsMarkedCountedAndReported() {
        List<Object> warnings = new ArrayList<>();
        controller.b_3 = (warning, message) -> warnings.add(warning + " " + message);
        ah.a(controller).run();
        ah.a(controller).run();
        assertTrue(controller.c_3.s);
        // Two runs of ah set c_3.s, count d_3.j up to 2 and send the same warning each time.
        assertEquals(2, controller.d_3.j);
        assertEquals(h.c.WARNING_VIDEO_DECODE_ABNORMAL + " decode error try restart", warnings.get(1));
    }

    @Test
    public void listenerCallsHappenOnlyWhenAListenerIsSet() {
        controller.p = () -> calls.add("p.b");
        controller.o.set(9);
        for (Runnable task : List.of(aj.a(controller), ak.a(controller), al.a(controller), am.a(controller))) {
            task.run();
        }
        // Without a listener, one p.b call runs and o drops from 9 to 0.
        assertEquals(List.of("p.b"), calls);
        assertEquals(0, controller.o.get());

        controller.h_3 = listener;
        for (Runnable task : List.of(aj.a(controller), ak.a(controller), al.a(controller), am.a(controller))) {
            task.run();
        }
        // With a listener, the four tasks reach it in the order b, c, d, e, and a second p.b comes
        // between h.b and h.c.
        assertEquals(List.of("p.b", "h.b", "p.b", "h.c", "h.d", "h.e"), calls);
    }

    @Test
    public void lowLatencyServerConfigAndSnapshotAreStored() {
        an.a(controller, true).run();
        assertTrue(controller.c_3.w);

        ServerVideoConsumerConfig config = new ServerVideoConsumerConfig();
        config.hwDecoderMaxCacheForHighRes = 4;
        config.hwDecoderMaxCacheForLowRes = 8;
        config.enableMediaCodecReusing = true;
        new ap(controller, config).run();
        new ap(controller, null).run();
        // After the null config, q is null yet m, n and o keep the values 4, 8 and true from the
        // earlier config.
        assertNull(controller.q);
        assertEquals(4, controller.c_3.m);
        assertEquals(8, controller.c_3.n);
        assertTrue(controller.c_3.o);

        TakeSnapshotListener snapshot = new TakeSnapshotListener() {
        };
        new aq(controller, snapshot).run();
        // aq stores the listener itself in the snapshot request, not a copy.
        assertSame(snapshot, controller.r.a);
    }

    @Test
    public void eglContextRebuildsOnlyWhenChangedAndACoreExists() {
        ao.a(controller, "first").run();
        // With no EGL core, ao only stores the context: j stays null and c_3.v stays false.
        assertEquals("first", controller.i_3);
        assertNull(controller.j);
        assertFalse(controller.c_3.v);

        controller.f();
        VideoDecodeController.EglCore core = controller.j;
        ao.a(controller, "first").run();
        // The same context again keeps the existing core.
        assertSame(core, controller.j);

        ao.a(controller, "second").run();
        assertEquals("second", controller.j.sharedContext);
        // A new context rebuilds the core on "second" and sets c_3.v.
        assertTrue(controller.c_3.v);
    }
}
