/*
 * Provides a uni-app component whose host view is a TXCloudVideoView showing the local camera
 * preview. initComponentHostView must run first. It creates the view and fetches the shared
 * TRTCCloud and its device manager, which the JS-callable methods then use. startLocalPreview
 * records which camera is active so that switchCamera can flip it. destroy stops the preview
 * before the component is torn down.
 */
package com.taldevex.uniplugin_trtc;

import android.content.Context;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class LocalView extends UniComponent<TXCloudVideoView> {

    private TRTCCloud trtcCloud;

    private TXDeviceManager deviceManager;

    private TXCloudVideoView localView;

    /**
     * Current camera side. startLocalPreview sets it and switchCamera negates it before passing it
     * to the device manager.
     */
    private Boolean isFrontCamera;

    public LocalView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData){
        super(instance,parent,basicComponentData);
    }

    @Override
    protected TXCloudVideoView initComponentHostView(Context context) {
        localView = new TXCloudVideoView(context);
        // sharedInstance hands back the same TRTCCloud that the TRTC module and RemoteView fetch,
        // so all three drive one engine.
        trtcCloud = TRTCCloud.sharedInstance(context);
        deviceManager = trtcCloud.getDeviceManager();
        return localView;
    }

    @Override
    public void destroy(){
        trtcCloud.stopLocalPreview();
        super.destroy();
    }

    @UniJSMethod(uiThread = false)
    public void startLocalPreview(int isFrontCamera){
        // JS passes an int: 1 selects the front camera and any other value selects the rear one.
        this.isFrontCamera = isFrontCamera == 1;
        trtcCloud.startLocalPreview(this.isFrontCamera,localView);
    }

    @UniJSMethod(uiThread = false)
    public void stopLocalPreview(){
        trtcCloud.stopLocalPreview();
    }

    @UniJSMethod(uiThread = false)
    public void switchCamera(){
        this.isFrontCamera = !this.isFrontCamera;
        deviceManager.switchCamera(this.isFrontCamera);
    }


}
