// Stand-in for the video SDK's decoder internals, whose matching build no registry serves:
// the warnings a decoder reports.
package com.tencent.liteav.videobase.videobase;

public class h {
    public enum c {
        WARNING_VIDEO_DECODE_ABNORMAL
    }
}
