package com.tencent.liteav.videoconsumer.decoder;

final class al implements Runnable {

    private final VideoDecodeController a;

    private al(final VideoDecodeController controller) {
        this.a = controller;
    }

    public static Runnable a(final VideoDecodeController controller) {
        return new al(controller);
    }

    /**
     * Does nothing while h_3 is null.
     */
    @Override
    public void run() {
        if (a.h_3 != null) {
            a.h_3.d();
        }
    }
}
