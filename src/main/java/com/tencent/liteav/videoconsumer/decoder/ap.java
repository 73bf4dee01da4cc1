/*
 * Stores a ServerVideoConsumerConfig in the controller's q. It then copies the config's high- and
 * low-resolution hardware decoder cache limits and its MediaCodec reuse flag into c_3 as m, n and
 * o.
 */
package com.tencent.liteav.videoconsumer.decoder;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.liteav.videoconsumer.consumer.ServerVideoConsumerConfig;

public final class ap implements Runnable {

    private final VideoDecodeController controller;

    private final ServerVideoConsumerConfig config;

    public ap(final VideoDecodeController controller, final ServerVideoConsumerConfig config) {
        this.controller = controller;
        this.config = config;
    }

    @Override
    public void run() {
        // q is replaced even with null. In that case the check below is skipped and c_3 keeps its
        // previous m, n and o.
        controller.q = config;
        d state = controller.c_3;
        ServerVideoConsumerConfig serverConfig = controller.q;
        if (serverConfig != null) {
            state.m = serverConfig.hwDecoderMaxCacheForHighRes;
            state.n = serverConfig.hwDecoderMaxCacheForLowRes;
            state.o = serverConfig.enableMediaCodecReusing;
            // Logged only when a config was supplied, showing the three values just copied.
            LiteavLog.i(state.a_4, "set hardware decoder max cache to highResolution: %d, lowResolution: %d, enableMediaCodecReusing:%b",
                    state.m, state.n, state.o);
        }
    }
}
