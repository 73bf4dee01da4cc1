package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.base.util.LiteavLog;

final class ak implements Runnable {

    private final VideoDecodeController a;

    private ak(final VideoDecodeController controller) {
        this.a = controller;
    }

    public static Runnable a(final VideoDecodeController controller) {
        return new ak(controller);
    }

    /**
     * Calls p.b() and resets o to 0 even when h_3 is null; only the call on h_3 is skipped.
     */
    @Override
    public void run() {
        LiteavLog.i(a.a_4, "decoder onAbandonDecodingFramesCompleted");
        a.p.b();
        a.o.set(0);
        if (a.h_3 != null) {
            a.h_3.c();
        }
    }
}
