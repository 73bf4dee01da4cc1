/*
 * Downloads a zipped model from a URL into the app cache directory and unpacks it into a tfmodel
 * folder under the app files directory. Callers pass a ModelLoadListener to loadModel, which
 * forwards download progress and reports failure if either the download or the unzip throws.
 * isReady only checks whether detect.tflite is already present in that folder.
 */
package com.taldevex.unifacerec;

import android.content.Context;

import java.io.File;

public class ModelLoader {
    private String modelZipFile = "tfmodel.zip";
    public String modelZipDir;
    public String modelDir;
    private String modelUrl;
    /**
     * Set to -1 so that the first progress value of any load, including 0, always differs and is
     * passed on.
     */
    private int lastProgress = -1;

    public interface ModelLoadListener{
        void onModelLoadSuccess();
        void onModelLoadProgress(int percentage);
        void onModelLoadFail(Exception e);
    }

    public ModelLoader(Context context, String url){
        modelZipDir = context.getCacheDir().getPath();
        modelUrl = url;

        // Ends with a slash, so isReady and the unzip step can append file names directly.
        modelDir = context.getFilesDir().getPath()+"/tfmodel/";
        File dirF = new File(modelDir);
        if (!dirF.exists()){
            dirF.mkdirs();
        }
    }

    public boolean isReady(){
        File f = new File(modelDir + "detect.tflite");
        return f.exists();
    }

    public void loadModel(final ModelLoadListener listener){
        lastProgress = -1;
        FileUtil.downloadFile(
                modelUrl, modelZipDir, modelZipFile, new FileUtil.DownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) {
                        try {
                            // A failed unzip reports the failure and returns, so
                            // onModelLoadSuccess is only called after extraction finishes without
                            // an exception.
                            FileUtil.unzipFile(file, modelDir);
                        }catch (Exception e){
                            listener.onModelLoadFail(e);
                            return;
                        }
                        listener.onModelLoadSuccess();
                    }
                    @Override
                    public void onDownloadProgress(int percentage) {
                        // Forwards a percentage only when it differs from the previous one. For
                        // example, 10, 10, 12 reaches the listener as 10 and then 12.
                        if (percentage != lastProgress) {
                            listener.onModelLoadProgress(percentage);
                        }
                        lastProgress = percentage;
                    }
                    @Override
                    public void onDownloadFail(Exception e) {
                        listener.onModelLoadFail(e);
                    }
                }
        );
    }
}
