// Stand-in for the video SDK's decoder internals, whose matching build no registry serves:
// the controller whose state the decoder tasks ab..aq change. Where the tasks only call into a
// part, that part is an interface with the called methods.
package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.videobase.base.TakeSnapshotListener;
import com.tencent.liteav.videobase.common.EncodedVideoFrame;
import com.tencent.liteav.videobase.videobase.h;
import com.tencent.liteav.videoconsumer.consumer.ServerVideoConsumerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoDecodeController {
    public enum DecodeStrategy {
        PREFER_HARDWARE,
        PREFER_SOFTWARE,
        FORCE_HARDWARE,
        FORCE_SOFTWARE
    }

    public interface Reporter {
        void notifyWarning(h.c warning, String message);
    }

    public interface Decoder {
        void a(int reason);
    }

    public interface Renderer {
        void b();
    }

    public interface Listener {
        void b();

        void c();

        void d();

        void e();
    }

    public interface FrameDropper {
        void b();
    }

    public static class EglCore {
        public final Object sharedContext;

        EglCore(Object sharedContext) {
            this.sharedContext = sharedContext;
        }
    }

    public static class SnapshotRequest {
        public TakeSnapshotListener a;
    }

    public String a_4 = "VideoDecodeController";
    public Reporter b_3;
    public d c_3 = new d();
    public au d_3 = new au();
    public Decoder f;
    public Renderer g;
    public Listener h_3;
    public Object i_3;
    public EglCore j;
    public boolean k;
    public final List<EncodedVideoFrame> n = new ArrayList<>();
    public final AtomicInteger o = new AtomicInteger();
    public FrameDropper p;
    public ServerVideoConsumerConfig q;
    public final SnapshotRequest r = new SnapshotRequest();

    /** Makes the EGL core, sharing the context i_3. */
    public void f() {
        j = new EglCore(i_3);
    }

    /** Releases the EGL core. */
    public void g() {
        j = null;
    }

    /** Names the current decoder. */
    public String j() {
        return String.valueOf(f);
    }

    /** Stops the current decoder. */
    public void k() {
        f = null;
    }
}
