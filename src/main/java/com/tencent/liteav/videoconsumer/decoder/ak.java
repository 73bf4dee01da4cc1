/*
 * Logs that abandoning decoding frames has completed, calls p.b(), and sets o to 0. Only then does
 * it call h_3.c(), and only if h_3 is set.
 */
package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.base.util.LiteavLog;

final class ak implements Runnable {

    private final VideoDecodeController controller;

    private ak(final VideoDecodeController controller) {
        this.controller = controller;
    }

    public static Runnable a(final VideoDecodeController controller) {
        return new ak(controller);
    }

    @Override
    public void run() {
        LiteavLog.i(controller.a_4, "decoder onAbandonDecodingFramesCompleted");
        controller.p.b();
        controller.o.set(0);
        if (controller.h_3 != null) {
            controller.h_3.c();
        }
    }
}
