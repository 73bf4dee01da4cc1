/*
 * Applies a DecodeStrategy to the controller's c_3 state and does nothing if that strategy is
 * already set.
 */
package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.base.util.LiteavLog;

public final class ac implements Runnable {

    private final VideoDecodeController controller;

    private final VideoDecodeController.DecodeStrategy strategy;

    @Override
    public void run() {
        d state = controller.c_3;
        // On a change, h_3 is cleared and H becomes 3 for FORCE_HARDWARE or 1 for any other
        // strategy. For example, switching to FORCE_HARDWARE gives H = 3, and switching back gives
        // H = 1.
        if (state.g != strategy) {
            state.g = strategy;
            state.h_3 = null;
            if (strategy == VideoDecodeController.DecodeStrategy.FORCE_HARDWARE) {
                state.H = 3;
            } else {
                state.H = 1;
            }
            LiteavLog.i(state.a_4, "set decode strategy to %s", state.g);
        }
    }

    public ac(final VideoDecodeController controller, final VideoDecodeController.DecodeStrategy strategy) {
        this.controller = controller;
        this.strategy = strategy;
    }
}
