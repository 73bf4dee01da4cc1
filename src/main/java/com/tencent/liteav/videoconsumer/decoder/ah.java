/*
 * Handles a decode failure. It logs the type from j(), sets c_3.s, adds one to d_3.j and then
 * calls d_3.b(), and finally raises WARNING_VIDEO_DECODE_ABNORMAL through b_3.
 */
package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.base.util.LiteavLog;

/**
 * 发生解码错误
 */
final class ah implements Runnable {

    private final VideoDecodeController controller;

    private ah(final VideoDecodeController controller) {
        this.controller = controller;
    }

    /**
     * The constructor is private, so instances come only from this factory.
     */
    public static Runnable a(final VideoDecodeController controller) {
        return new ah(controller);
    }

    @Override
    public void run() {
        LiteavLog.i(controller.a_4, "on decode failed, type: %s", controller.j());

        controller.c_3.s = true;

        au stats = controller.d_3;
        stats.j += 1L;
        stats.b();

        // 解码失败，抛出警告通知
        controller.b_3.notifyWarning(com.tencent.liteav.videobase.videobase.h.c.WARNING_VIDEO_DECODE_ABNORMAL, "decode error try restart");
    }
}
