package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.liteav.videobase.base.TakeSnapshotListener;

public final class aq implements Runnable {

    private final VideoDecodeController a;

    private final TakeSnapshotListener b;

    public aq(final VideoDecodeController controller, TakeSnapshotListener listener) {
        this.a = controller;
        this.b = listener;
    }

    /**
     * Only stores the listener in r.a; a later call replaces an earlier one, null included.
     */
    @Override
    public void run() {
        LiteavLog.i(a.a_4, "takeSnapshot " + b);
        a.r.a = b;
    }
}
