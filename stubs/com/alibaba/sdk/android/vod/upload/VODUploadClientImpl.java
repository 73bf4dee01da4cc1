// Replacement for the Aliyun VOD upload SDK, which no registry here serves. It PUTs each added
// file to Endpoint/Bucket/FileName of its UploadAddress (Base64 of a JSON object), with the
// SecurityToken of its UploadAuth (Base64 of a JSON object) as a header, streamed in parts.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public class VODUploadClientImpl {
    private final List<UploadFileInfo> files = new ArrayList<>();
    private VODUploadCallback callback;
    private long partSize = 1024 * 1024;
    private boolean recordProgress;

    public VODUploadClientImpl(Context context) {
    }

    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    /** The endpoint comes from each file's UploadAddress, so the region only names it. */
    public void setRegion(String region) {
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    public void setRecordUploadProgressEnabled(boolean enabled) {
        recordProgress = enabled;
    }

    public void addFile(String filePath, VodInfo vodInfo) {
        files.add(new UploadFileInfo(filePath, vodInfo));
    }

    public void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        info.uploadAuth = uploadAuth;
        info.uploadAddress = uploadAddress;
    }

    public void start() {
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient();
            for (UploadFileInfo info : files) {
                upload(client, info);
            }
        }, "vod-upload").start();
    }

    private void upload(OkHttpClient client, UploadFileInfo info) {
        callback.onUploadStarted(info);
        File file = new File(info.filePath);
        if (!file.isFile()) {
            callback.onUploadFailed(info, "FileNotExist", "The file does not exist: " + info.filePath);
            return;
        }
        JSONObject address = decode(info.uploadAddress);
        JSONObject auth = decode(info.uploadAuth);
        if (address == null || auth == null) {
            callback.onUploadFailed(info, "InvalidArgument", "The upload auth or address is missing or invalid");
            return;
        }
        String url = address.getString("Endpoint") + "/" + address.getString("Bucket") + "/" + address.getString("FileName");
        Request.Builder request = new Request.Builder().put(new PartBody(file, info));
        try {
            request.url(url);
        } catch (IllegalArgumentException e) {
            callback.onUploadFailed(info, "InvalidArgument", e.getMessage());
            return;
        }
        String token = auth.getString("SecurityToken");
        if (token != null) {
            request.header("x-oss-security-token", token);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            if (response.isSuccessful()) {
                callback.onUploadSucceed(info);
            } else {
                // Any HTTP error, an expired token included, goes to onUploadFailed with the
                // status code here; this stub never calls onUploadTokenExpired, onUploadRetry or
                // onUploadRetryResume, which the Aliyun SDK uses for token expiry and retries.
                callback.onUploadFailed(info, String.valueOf(response.code()), "HTTP " + response.code() + " " + response.body().string());
            }
        } catch (IOException e) {
            callback.onUploadFailed(info, "RequestFailed", String.valueOf(e.getMessage()));
        }
    }

    private static JSONObject decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return JSON.parseObject(new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The file's bytes, written a part at a time, with progress after each part. */
    private class PartBody extends RequestBody {
        private final File file;
        private final UploadFileInfo info;

        PartBody(File file, UploadFileInfo info) {
            this.file = file;
            this.info = info;
        }

        @Override
        public MediaType contentType() {
            return MediaType.get("application/octet-stream");
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = file.length(), uploaded = 0;
            // partSize only sizes the buffer for writes within one PUT request, unlike the Aliyun
            // SDK, which sends parts as separate requests of a multipart upload.
            byte[] part = new byte[(int) Math.min(partSize, Math.max(total, 1))];
            try (InputStream in = new FileInputStream(file)) {
                int read;
                while ((read = in.readNBytes(part, 0, part.length)) > 0) {
                    sink.write(part, 0, read);
                    sink.flush();
                    uploaded += read;
                    if (recordProgress) {
                        callback.onUploadProgress(info, uploaded, total);
                    }
                }
            }
        }
    }
}
