// Stand-in for the video SDK's decoder internals, whose matching build no registry serves:
// the decode state the tasks change.
package com.tencent.liteav.videoconsumer.decoder;

public class d {
    public String a_4 = "DecoderState";
    public VideoDecodeController.DecodeStrategy g;
    public Object h_3;
    public int H;
    public int m;
    public int n;
    public boolean o;
    public boolean s;
    public boolean v;
    public boolean w;
}
