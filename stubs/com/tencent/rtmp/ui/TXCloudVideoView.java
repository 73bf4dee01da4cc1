// Stand-in for the TRTC SDK's video view (renderer, not rebuilt): a FrameLayout in which the
// TRTCCloud stand-in shows a stream as one child view whose content description names it.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
