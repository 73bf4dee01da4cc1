package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.base.util.CommonUtil;
import com.tencent.liteav.base.util.LiteavLog;

final class ao implements Runnable {

    private final VideoDecodeController a;

    private final Object b;

    private ao(final VideoDecodeController controller, final Object eglContext) {
        this.a = controller;
        this.b = eglContext;
    }

    public static Runnable a(final VideoDecodeController controller, final Object eglContext) {
        return new ao(controller, eglContext);
    }

    @Override
    public void run() {
        // A context equal to the current one returns early, so nothing is logged or rebuilt.
        if (CommonUtil.equals(a.i_3, b)) {
            return;
        }
        LiteavLog.i(a.a_4, "setSharedEGLContext(object:" + b + ", mEGLCore: " + a.j + ")");

        a.i_3 = b;
        // EGLCore 已创建时进行重建
        if (a.j != null) {
            // g() runs before f() while i_3 already holds the new context; c_3.v is then set to
            // mark the change.
            a.g();
            a.f();
            a.c_3.v = true;
        }
    }
}
