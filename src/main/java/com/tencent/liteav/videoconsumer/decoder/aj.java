/*
 * Calls b() on the controller's h_3 when it is set and otherwise does nothing. The constructor is
 * private, so a() is the only way to build one.
 */
package com.tencent.liteav.videoconsumer.decoder;

final class aj implements Runnable {

    private final VideoDecodeController controller;

    private aj(final VideoDecodeController controller) {
        this.controller = controller;
    }

    public static Runnable a(final VideoDecodeController controller) {
        return new aj(controller);
    }

    @Override
    public void run() {
        if (controller.h_3 != null) {
            controller.h_3.b();
        }
    }
}
