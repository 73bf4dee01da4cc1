/*
 * Sets the controller's shared EGL context i_3. When j is already non-null, it then calls g() and
 * f() and sets c_3.v.
 */
package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.base.util.CommonUtil;
import com.tencent.liteav.base.util.LiteavLog;

final class ao implements Runnable {

    private final VideoDecodeController controller;

    private final Object eglContext;

    private ao(final VideoDecodeController controller, final Object eglContext) {
        this.controller = controller;
        this.eglContext = eglContext;
    }

    public static Runnable a(final VideoDecodeController controller, final Object eglContext) {
        return new ao(controller, eglContext);
    }

    @Override
    public void run() {
        // CommonUtil.equals compares with the current context, so passing the same one again skips
        // both the log and any rebuild.
        if (CommonUtil.equals(controller.i_3, eglContext)) {
            return;
        }
        LiteavLog.i(controller.a_4, "setSharedEGLContext(object:" + eglContext + ", mEGLCore: " + controller.j + ")");

        controller.i_3 = eglContext;
        // EGLCore 已创建时进行重建
        if (controller.j != null) {
            controller.g();
            controller.f();
            controller.c_3.v = true;
        }
    }
}
