/*
 * Holds the status codes and texts sent to JavaScript: 0 for a missing parameter, 1 for success, 2
 * for failure and 3 for progress.
 */
package com.taldevex.unialiyunupload;

public enum UniCallbackResultEnum {
    /**
     * 检查错误
     */
    CHECKERR(0, "检查错误"),
    /**
     * 上传成功
     */
    SUCCESS(1, "上传成功"),
    /**
     * 上传失败
     */
    FAIL(2, "上传失败"),
    /**
     * 上传进度显示
     */
    PROGRESS(3, "上传进度显示"),
    ;

    private Integer status;
    private String message;

    UniCallbackResultEnum(Integer status, String message) {
        this.status = status;
        this.message = message;
    }

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Appends the parameter name, so CHECKERR.getMessage("VideoId") yields "检查错误缺少参数：VideoId".
     */
    public String getMessage(String paramsName) {
        return this.message + "缺少参数：" + paramsName;
    }
}
