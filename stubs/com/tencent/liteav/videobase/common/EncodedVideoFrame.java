// Stand-in for the video SDK's decoder internals, whose matching build no registry serves:
// an encoded frame, holding its buffer until released.
package com.tencent.liteav.videobase.common;

import java.nio.ByteBuffer;

public class EncodedVideoFrame {
    public ByteBuffer data;

    public void release() {
        data = null;
    }
}
