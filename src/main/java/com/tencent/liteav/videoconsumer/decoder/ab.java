/*
 * Tears down a VideoDecodeController's decoding state. It resets k, calls f.a(1) and g.b() when
 * those are set, and clears h_3 and g. It then calls d_3.a() and k(), releases the queued
 * EncodedVideoFrames and finally calls g().
 */
package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.videobase.common.EncodedVideoFrame;

public final class ab implements Runnable {

    private final VideoDecodeController controller;

    @Override
    public void run() {
        controller.k = false;
        if (controller.f != null) {
            controller.f.a(1);
        }
        controller.h_3 = null;
        if (controller.g != null) {
            controller.g.b();
            controller.g = null;
        }
        controller.d_3.a();
        controller.k();
        // n is walked and emptied while holding the controller's monitor.
        synchronized (controller) {
            for (EncodedVideoFrame frame : controller.n) {
                // 释放EncodedVideoFrame引用的缓冲区
                if (frame != null) {
                    frame.release();
                }
            }
            controller.n.clear();
        }
        controller.g();
    }

    public ab(final VideoDecodeController controller) {
        this.controller = controller;
    }
}
