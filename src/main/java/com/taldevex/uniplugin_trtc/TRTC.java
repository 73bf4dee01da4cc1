/*
 * Bridges the TRTC engine to uni-app JS as a module: JS calls enter, leave and control a room, and
 * engine callbacks come back as module events. initEvent binds a listener to the shared TRTCCloud
 * that turns each callback into a JSONObject and fires it through sendEvent. enterRoom runs
 * initEvent on demand when no instance is held. Request methods report their outcome through a
 * UniJSCallback carrying ok and, on failure, message. destroy unbinds the listener, drops the
 * reference and destroys the shared instance, so a later enterRoom obtains a fresh one.
 */
package com.taldevex.uniplugin_trtc;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TRTC extends UniModule{

    private TRTCCloud trtcCloud;

    /**
     * Wraps the payload under a single detail key, so every event arrives as {detail: data}.
     */
    private void sendEvent(String name,Object data){
        Map<String, Object> params = new HashMap<>();
        params.put("detail", data);
        mUniSDKInstance.fireModuleEvent(name,this,params);
    }

    @UniJSMethod(uiThread = false)
    public void initEvent(){
        // Fetching the instance here also sets the field that enterRoom, exitRoom and the audio
        // methods test for null.
        trtcCloud = TRTCCloud.sharedInstance(mUniSDKInstance.getContext());
        // Replaces any previous listener on the shared instance. Each override fires an event
        // named exactly after its own callback.
        trtcCloud.setListener(new TRTCCloudListener() {
            @Override
            public void onError(int errCode, String errMsg, Bundle extraInfo) {
                JSONObject data = new JSONObject();
                data.put("code",errCode);
                data.put("message",errMsg);
                sendEvent("onError",data);
            }

            @Override
            public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
                JSONObject data = new JSONObject();
                data.put("code",warningCode);
                data.put("message",warningMsg);
                sendEvent("onWarning",data);
            }

            @Override
            public void onEnterRoom(long result) {
                JSONObject data = new JSONObject();
                data.put("result",result);
                sendEvent("onEnterRoom",data);
            }

            @Override
            public void onExitRoom(int reason) {
                JSONObject data = new JSONObject();
                data.put("reason",reason);
                sendEvent("onExitRoom",data);
            }

            @Override
            public void onRemoteUserEnterRoom(String userId) {
                JSONObject data = new JSONObject();
                data.put("userId",userId);
                sendEvent("onRemoteUserEnterRoom",data);
            }

            @Override
            public void onRemoteUserLeaveRoom(String userId, int reason) {
                JSONObject data = new JSONObject();
                data.put("userId",userId);
                data.put("reason",reason);
                sendEvent("onRemoteUserLeaveRoom",data);
            }

            @Override
            public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
                JSONObject data = new JSONObject();
                // Payload shape is {local: q, remoteList: [{quality, userId}, ...]}, with one
                // entry per reported remote user in the order given. An empty remote list yields
                // remoteList: [].
                data.put("local",localQuality.quality);
                ArrayList<JSONObject> remoteList = new ArrayList<JSONObject>();
                for(int i = 0 ;i<remoteQuality.size();i++){
                    TRTCCloudDef.TRTCQuality item = remoteQuality.get(i);
                    remoteList.add(new JSONObject() { { put("quality", item.quality); put("userId", item.userId); } });
                }
                data.put("remoteList",remoteList);
                sendEvent("onNetworkQuality",data);

            }

            @Override
            public void onRecvCustomCmdMsg(String userId, int cmdId, int seq, byte[] message) {
                JSONObject data = new JSONObject();
                data.put("userId",userId);
                data.put("cmdId",cmdId);
                data.put("seq",seq);
                // The bytes become a String in the platform default charset, mirroring the
                // getBytes() call in sendMessage.
                data.put("data",new String(message));
                sendEvent("onRecvCustomCmdMsg",data);
            }

        });
    }

    @UniJSMethod(uiThread = false)
    public void enterRoom(final JSONObject data, UniJSCallback callback){
        // Ensures the listener is bound before the room is entered, even if JS never called
        // initEvent.
        if(trtcCloud == null){
            this.initEvent();
        }
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        try{
            // appId and roomId arrive as strings and are parsed. A missing or non-numeric value
            // throws NumberFormatException, which the catch turns into ok:false with the exception
            // message. For example, roomId "12a" fails before enterRoom is reached.
            params.sdkAppId = Integer.parseInt(data.getString("appId"));
            params.userId = data.getString("userId");
            params.roomId = Integer.parseInt(data.getString("roomId"));
            params.userSig = data.getString("userSig");
            int scene;
            // Only the presence of the videoCall key matters, not its value, so {videoCall: false}
            // still selects the video-call scene.
            if(data.containsKey("videoCall")){
                scene = TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL;
            }else{
                scene = TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL;
            }
            trtcCloud.enterRoom(params, scene);

        }catch (final Exception e) {
            callback.invoke(new JSONObject() { {
                put("ok",false);
                put("message",e.getMessage());
            } });
            return;
        }
        // ok:true only means enterRoom was called without throwing. The join result arrives later
        // as the onEnterRoom event.
        callback.invoke(new JSONObject() { {
            put("ok",true);
        } });
    }

    @UniJSMethod(uiThread = false)
    public void exitRoom(){
        if(trtcCloud!=null){
            trtcCloud.exitRoom();
        }
    }

    @UniJSMethod(uiThread = false)
    public void sendMessage(final JSONObject data, UniJSCallback callback){
        try{
            // cmdId is parsed from a string, and the data text is sent as bytes in the platform
            // default charset.
            Integer cmdId = Integer.parseInt(data.getString("cmdId"));
            byte[] message = data.getString("data").getBytes();
            // The two true flags request reliable and ordered delivery. A false return is reported
            // as ok:false with "send fail".
            boolean isSended = trtcCloud.sendCustomCmdMsg( cmdId, message, true, true);
            callback.invoke(new JSONObject() { {
                put("ok",isSended);
                put("message",!isSended ? "send fail" : "ok");
            } });
        }catch (final Exception e) {
            callback.invoke(new JSONObject() { {
                put("ok",false);
                put("message",e.getMessage());
            } });
        }
    }

    @UniJSMethod(uiThread = false)
    public void startLocalAudio(){
        // Audio calls do nothing until initEvent or enterRoom has obtained the instance.
        if(trtcCloud!=null)
            trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
    }

    @UniJSMethod(uiThread = false)
    public void stopLocalAudio(){
        if(trtcCloud!=null)
            trtcCloud.stopLocalAudio();
    }


    @UniJSMethod(uiThread = false)
    public void destroy(){
        // Audio is stopped, then the room is left, then the listener is cleared. After that the
        // field is nulled and the shared instance destroyed, even when none was held.
        if(trtcCloud!=null){
            trtcCloud.stopLocalAudio();
            trtcCloud.exitRoom();
            trtcCloud.setListener(null);
        }
        trtcCloud = null;
        TRTCCloud.destroySharedInstance();
    }


}
