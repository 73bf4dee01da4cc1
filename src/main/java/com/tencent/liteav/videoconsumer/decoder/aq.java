/*
 * Logs the snapshot request and stores the TakeSnapshotListener in the controller's r.a. It takes
 * no snapshot itself, and each call overwrites any listener stored before.
 */
package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.liteav.videobase.base.TakeSnapshotListener;

public final class aq implements Runnable {

    private final VideoDecodeController controller;

    private final TakeSnapshotListener listener;

    public aq(final VideoDecodeController controller, TakeSnapshotListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void run() {
        LiteavLog.i(controller.a_4, "takeSnapshot " + listener);
        controller.r.a = listener;
    }
}
