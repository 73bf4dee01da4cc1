/*
 * Downloads a URL into a folder through OkHttp and extracts zip archives into a directory.
 * downloadFile returns at once and reports progress, success or failure through a DownloadListener
 * from OkHttp's callback thread. unzipFile copies each entry under the target directory and,
 * through resolveEntry, refuses any entry whose resolved path falls outside it.
 */
package com.taldevex.unifacerec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileUtil {
    /**
     * A new client is built for every download, with a 20 second connect timeout and 5 second read
     * and write timeouts.
     */
    public static void downloadFile(String url, String folderPath, String filename, final DownloadListener listener) {
        OkHttpClient mOkHttpClient;
        Request request = new Request.Builder().url(url).build();
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                File folder = new File(folderPath);
                // The folder, with any missing parents, is created before the file is written.
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File file = new File(folder, filename);
                try {
                    is = response.body().byteStream();
                    // A non-success HTTP code is turned into an exception, so it reaches
                    // onDownloadFail through the same catch as stream errors.
                    if (!response.isSuccessful()) {
                        throw new IOException("Download failed: HTTP " + response.code());
                    }
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Progress is a percentage of the declared length; 512 of 2048 bytes gives
                        // 25.
                        int progress = (int) (sum * 1.0f / total * 100);
                        // 下载中
                        listener.onDownloadProgress(progress);
                    }
                    fos.flush();
                    // 下载完成
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    // Any exception, including one thrown from a listener method such as
                    // onDownloadSuccess, is reported through onDownloadFail.
                    listener.onDownloadFail(e);
                } finally {
                    // Each stream is closed on its own, so a failure closing one does not skip the
                    // other; errors on close are dropped.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException ignored) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * Entries are processed in archive order. A directory entry is validated and then created one
     * level deep with mkdir; a file entry is validated, created if absent and copied in 1024 byte
     * chunks. Any IOException, including one from resolveEntry, ends extraction and propagates to
     * the caller.
     */
    public static void unzipFile(File file, String dirFile) throws IOException {
        ZipFile z = new ZipFile(file);
        Enumeration<? extends ZipEntry> entrys = z.entries();
        ZipEntry entry = null;
        byte[] buffer = new byte[1024];
        while (entrys.hasMoreElements()) {
            entry = entrys.nextElement();
            if (entry.isDirectory()) {
                resolveEntry(dirFile, entry.getName());
                File files = new File(dirFile, entry.getName());
                files.mkdir();
            } else {
                File dirFiles = resolveEntry(dirFile, entry.getName());
                if (!dirFiles.exists()) {
                    dirFiles.createNewFile();
                }
                try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(dirFiles));
                     BufferedInputStream is = new BufferedInputStream(z.getInputStream(entry))) {
                    int l = 0;
                    while ((l = is.read(buffer, 0, 1024)) != -1) {
                        os.write(buffer, 0, l);
                    }
                }
            }
        }
        z.close();
    }

    /**
     * Canonical paths resolve ".." parts and links, so comparing them shows where an entry really
     * lands. The target must equal the base or start with the base plus a separator; the separator
     * keeps an entry resolving to "out2/x" from passing as inside "out". Returns the canonical
     * file to write.
     */
    private static File resolveEntry(String dirFile, String entryName) throws IOException {
        String base = new File(dirFile, "").getCanonicalPath();
        File target = new File(dirFile, entryName).getCanonicalFile();
        String targetPath = target.getPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!targetPath.equals(base) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
        return target;
    }

    /**
     * Callbacks arrive on the thread that runs the OkHttp response, and progress may fire many
     * times during one download.
     */
    public interface DownloadListener {
        void onDownloadSuccess(File file);

        void onDownloadProgress(int progress);

        void onDownloadFail(Exception error);
    }
}
