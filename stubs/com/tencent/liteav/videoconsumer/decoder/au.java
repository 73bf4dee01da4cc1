// Stand-in for the video SDK's decoder internals, whose matching build no registry serves:
// the decoder's statistics: j counts decode failures.
package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.base.util.LiteavLog;

public class au {
    public long j;

    /** Starts the statistics anew. */
    public void a() {
        j = 0;
    }

    /** Reports the statistics. */
    public void b() {
        LiteavLog.i("DecoderStatistics", "decode failures: %d", j);
    }
}
