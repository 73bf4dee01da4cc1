package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.liteav.videoconsumer.consumer.ServerVideoConsumerConfig;

public final class ap implements Runnable {

    private final VideoDecodeController a;

    private final ServerVideoConsumerConfig b;

    public ap(final VideoDecodeController controller, final ServerVideoConsumerConfig config) {
        this.a = controller;
        this.b = config;
    }

    /**
     * q is replaced even by null; a null config leaves m, n and o at their earlier values.
     */
    @Override
    public void run() {
        a.q = b;
        d state = a.c_3;
        ServerVideoConsumerConfig serverConfig = a.q;
        if (serverConfig != null) {
            state.m = serverConfig.hwDecoderMaxCacheForHighRes;
            state.n = serverConfig.hwDecoderMaxCacheForLowRes;
            state.o = serverConfig.enableMediaCodecReusing;
            LiteavLog.i(state.a_4, "set hardware decoder max cache to highResolution: %d, lowResolution: %d, enableMediaCodecReusing:%b",
                    state.m, state.n, state.o);
        }
    }
}
