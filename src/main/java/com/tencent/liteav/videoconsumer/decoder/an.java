/*
 * Stores the low-latency decoder flag in the controller's c_3 state as w and logs the new value.
 * It is built only through the static a().
 */
package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.base.util.LiteavLog;

final class an implements Runnable {

    private final VideoDecodeController controller;

    private final boolean lowLatency;

    private an(final VideoDecodeController controller, final boolean lowLatency) {
        this.controller = controller;
        this.lowLatency = lowLatency;
    }

    public static Runnable a(final VideoDecodeController controller, final boolean lowLatency) {
        return new an(controller, lowLatency);
    }

    @Override
    public void run() {
        d state = controller.c_3;
        // Written unconditionally, so passing the value already held still logs it again.
        state.w = lowLatency;
        LiteavLog.i(state.a_4, "setUsingLowLatencyDecoder:" + state.w);
    }
}
