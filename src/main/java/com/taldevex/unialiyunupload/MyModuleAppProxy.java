/*
 * Hooks into uni-app startup: the main process registers AliyunUploadModule under the JavaScript
 * name "AliyunUpload", and both main and sub processes pass the application context to
 * initContext.
 */
package com.taldevex.unialiyunupload;

import android.app.Application;

import com.taobao.weex.common.WXException;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

public class MyModuleAppProxy implements UniAppHookProxy {
    @Override
    public void onSubProcessCreate(Application application) {
        AliyunUploadModule.initContext(application.getApplicationContext());
    }

    @Override
    public void onCreate(Application mainApp) {
        try {
            // 注册模块，供小程序中调用
            UniSDKEngine.registerModule("AliyunUpload", AliyunUploadModule.class, false);
            AliyunUploadModule.initContext(mainApp.getApplicationContext());
        } catch (WXException e) {
            // If registration throws, only the stack trace is printed and startup continues.
            e.printStackTrace();
        }
    }
}
