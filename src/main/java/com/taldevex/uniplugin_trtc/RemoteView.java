/*
 * Provides a uni-app component that renders one remote user's big video stream into its own
 * TXCloudVideoView. It uses the shared TRTCCloud obtained when the host view is created.
 * startRemoteView stores the user id so that stopRemotePreview and destroy later stop that same
 * user's stream.
 */
package com.taldevex.uniplugin_trtc;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class RemoteView extends UniComponent<TXCloudVideoView> {

    private TRTCCloud trtcCloud;

    private TXCloudVideoView remoteView;

    /**
     * Last user id passed to startRemoteView. Both stop paths target this id with the big stream
     * type.
     */
    private String remoteUserId;

    public RemoteView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData){
        super(instance,parent,basicComponentData);
    }

    @Override
    protected TXCloudVideoView initComponentHostView(Context context) {
        remoteView = new TXCloudVideoView(context);
        trtcCloud = TRTCCloud.sharedInstance(context);
        return remoteView;
    }

    @Override
    public void destroy(){
        trtcCloud.stopRemoteView(remoteUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        super.destroy();
    }

    @UniJSMethod(uiThread = false)
    public void startRemoteView(String remoteUserId){
        this.remoteUserId = remoteUserId;
        trtcCloud.startRemoteView(remoteUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteView);
    }

    @UniJSMethod(uiThread = false)
    public void stopRemotePreview(){
        trtcCloud.stopRemoteView(remoteUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
    }


}
