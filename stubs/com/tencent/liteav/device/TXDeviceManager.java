// Stand-in for the TRTC SDK's device manager (device, not rebuilt): switching the camera turns
// the shown local stream.
package com.tencent.liteav.device;

import com.tencent.trtc.TRTCCloud;

public class TXDeviceManager {
    private final TRTCCloud cloud;

    public TXDeviceManager(TRTCCloud cloud) {
        this.cloud = cloud;
    }

    public int switchCamera(boolean frontCamera) {
        cloud.showLocalStream(frontCamera);
        return 0;
    }
}
