// Stand-in for the video SDK's decoder internals, whose matching build no registry serves:
// the server's settings for the hardware decoder.
package com.tencent.liteav.videoconsumer.consumer;

public class ServerVideoConsumerConfig {
    public int hwDecoderMaxCacheForHighRes;
    public int hwDecoderMaxCacheForLowRes;
    public boolean enableMediaCodecReusing;
}
