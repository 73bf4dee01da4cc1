/*
 * Runs one upload of a local file to the VOD service and turns the client's events into JavaScript
 * callbacks. Each call to upload builds a fresh client, registers the event handlers, and sets the
 * region, part size and progress recording. It then adds the single file, titled with fileName,
 * and starts the upload. Credentials are not set up front: the handler for the start event
 * attaches the stored auth and address to the file.
 */
package com.taldevex.unialiyunupload;

import android.content.Context;

import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

public class UploadImpl {
    private final String UploadAddress;
    private final String UploadAuth;
    private final String VideoId;
    private final String filePath;
    private final String fileName;

    public UploadImpl(String UploadAddress, String UploadAuth, String VideoId, String filePath, String fileName) {
        this.UploadAddress = UploadAddress;
        this.UploadAuth = UploadAuth;
        this.VideoId = VideoId;
        this.filePath = filePath;
        this.fileName = fileName;
    }

    /**
     * 视频或音频上传
     */
    public void upload(Context context, UniJSCallback callback, UploadImpl data) {
        // 点播上传客户端
        VODUploadClientImpl uploader = new VODUploadClientImpl(context);
        // 监听事件
        uploader.init(new VODUploadCallback() {
            @Override
            public void onUploadSucceed(UploadFileInfo info) {
                // 上传成功
                callback.invoke(AliyunUploadModule.createJSONObject(UniCallbackResultEnum.SUCCESS.getStatus(), data.VideoId));
            }

            @Override
            public void onUploadFailed(UploadFileInfo info, String code, String message) {
                // 上传失败
                callback.invoke(AliyunUploadModule.createJSONObject(UniCallbackResultEnum.FAIL.getStatus(), message));
            }

            @Override
            public void onUploadProgress(UploadFileInfo info, long uploadedSize, long totalSize) {
                // This local map hides the data parameter inside this handler.
                Map<String, Object> data = new HashMap<>();
                data.put("uploadedSize", uploadedSize);
                data.put("totalSize", totalSize);
                // invokeAndKeepAlive keeps the JS callback usable for later events, unlike invoke;
                // for example, 524288 of 2097152 bytes sends status 3 with data {uploadedSize:
                // 524288, totalSize: 2097152}.
                callback.invokeAndKeepAlive(AliyunUploadModule.createJSONObject(UniCallbackResultEnum.PROGRESS.getStatus(), data));
            }

            @Override
            public void onUploadTokenExpired() {
                // 上传信息过期
            }

            @Override
            public void onUploadRetry(String code, String message) {
                // 上传重试回调
            }

            @Override
            public void onUploadRetryResume() {
                // 上传重试成功后继续恢复上次上传操作
            }

            @Override
            public void onUploadStarted(UploadFileInfo info) {
                // Attaches the stored auth and address to the file as it starts, since none were
                // given before start.
                uploader.setUploadAuthAndAddress(info, data.UploadAuth, data.UploadAddress);
            }
        });
        // 指定点播服务所在地域：上海
        uploader.setRegion("cn-shanghai");
        // 设置分片大小为1M，其中1M = 1024 * 1024;
        uploader.setPartSize(1048576L);
        // 设置上传过程记录进度，触发onUploadProgress回调
        uploader.setRecordUploadProgressEnabled(true);
        // 本次上传资源的配置
        VodInfo vodInfo = new VodInfo();
        // 设置视频分类ID
        vodInfo.setCateId(20);
        // 设置视频或音频标题
        vodInfo.setTitle(fileName);
        // 设置视频描述信息
        vodInfo.setDesc("示例公司-家政服务-视频资源");
        // 添加上传的文件并设置视频信息
        uploader.addFile(filePath, vodInfo);
        // 开始上传
        uploader.start();
    }
}
