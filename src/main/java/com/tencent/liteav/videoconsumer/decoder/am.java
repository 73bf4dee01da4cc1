/*
 * Calls e() on the controller's h_3 when it is set and otherwise does nothing. It is built only
 * through the static a(), since the constructor is private.
 */
package com.tencent.liteav.videoconsumer.decoder;

final class am implements Runnable {

    private final VideoDecodeController controller;

    private am(final VideoDecodeController controller) {
        this.controller = controller;
    }

    public static Runnable a(final VideoDecodeController controller) {
        return new am(controller);
    }

    @Override
    public void run() {
        if (controller.h_3 != null) {
            controller.h_3.e();
        }
    }
}
