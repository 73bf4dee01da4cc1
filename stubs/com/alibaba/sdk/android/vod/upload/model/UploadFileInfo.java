// Replacement for the Aliyun VOD upload SDK, which no registry here serves: one file to upload,
// with the auth and address handed over when it starts.
package com.alibaba.sdk.android.vod.upload.model;

public class UploadFileInfo {
    public final String filePath;
    public final VodInfo vodInfo;
    public String uploadAuth;
    public String uploadAddress;

    public UploadFileInfo(String filePath, VodInfo vodInfo) {
        this.filePath = filePath;
        this.vodInfo = vodInfo;
    }
}
