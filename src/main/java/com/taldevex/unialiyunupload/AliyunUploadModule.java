/*
 * Exposes an upload method to uni-app JavaScript that checks five required string parameters and
 * reports the first missing one through the callback. If all five are present, it hands them to an
 * UploadImpl, which runs the upload and reports back through the same callback. Every message sent
 * to JavaScript is built by createJSONObject, which pairs a status code from UniCallbackResultEnum
 * with a data payload.
 */
package com.taldevex.unialiyunupload;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class AliyunUploadModule extends UniModule {

    /**
     * 阿里云点播上传接口
     */
    @UniJSMethod(uiThread = false)
    public void upload(JSONObject params, UniJSCallback callback) {
        // The checks run in a fixed order and stop at the first null, so a call missing both
        // VideoId and fileName reports only VideoId; an empty string is not null and passes.
        String UploadAddress = params.getString("UploadAddress");
        if (UploadAddress == null) {
            callback.invoke(createJSONObject(UniCallbackResultEnum.CHECKERR.getStatus(), UniCallbackResultEnum.CHECKERR.getMessage("UploadAddress")));
            return;
        }
        String UploadAuth = params.getString("UploadAuth");
        if (UploadAuth == null) {
            callback.invoke(createJSONObject(UniCallbackResultEnum.CHECKERR.getStatus(), UniCallbackResultEnum.CHECKERR.getMessage("UploadAuth")));
            return;
        }
        String VideoId = params.getString("VideoId");
        if (VideoId == null) {
            callback.invoke(createJSONObject(UniCallbackResultEnum.CHECKERR.getStatus(), UniCallbackResultEnum.CHECKERR.getMessage("VideoId")));
            return;
        }
        String filePath = params.getString("filePath");
        if (filePath == null) {
            callback.invoke(createJSONObject(UniCallbackResultEnum.CHECKERR.getStatus(), UniCallbackResultEnum.CHECKERR.getMessage("filePath")));
            return;
        }
        String fileName = params.getString("fileName");
        if (fileName == null) {
            callback.invoke(createJSONObject(UniCallbackResultEnum.CHECKERR.getStatus(), UniCallbackResultEnum.CHECKERR.getMessage("fileName")));
            return;
        }
        // The same instance is passed as the third argument because upload reads some fields from
        // this and others from that argument.
        UploadImpl ctl = new UploadImpl(UploadAddress, UploadAuth, VideoId, filePath, fileName);
        ctl.upload(mUniSDKInstance.getContext(), callback, ctl);
    }

    public static void initContext(Context context) {
    }


    /**
     * Builds {"status": status, "data": data} in an anonymous JSONObject subclass whose
     * initializer does the puts.
     */
    public static JSONObject createJSONObject(final Integer status, final Object data) {
        return new JSONObject() {{
            put("status", status);
            put("data", data);
        }};
    }
}
