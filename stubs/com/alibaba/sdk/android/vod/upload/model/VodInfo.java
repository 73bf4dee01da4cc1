// Replacement for the Aliyun VOD upload SDK, which no registry here serves: a file's video details.
package com.alibaba.sdk.android.vod.upload.model;

public class VodInfo {
    private Integer cateId;
    private String title;
    private String desc;

    public void setCateId(Integer cateId) {
        this.cateId = cateId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
