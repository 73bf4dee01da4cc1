/*
 * Exposes face recognition to uni-app script as a module. prepareModel fetches or reuses a model
 * through ModelLoader, and until that model is ready initRecognize, getLocalImageDescriptor and
 * getNetworkImageDescriptor return without calling back. initRecognize builds one shared
 * Recognizer that reports scores back through onCompared, and startRecognize and stopRecognize
 * drive it. Image descriptors come from a lazily built FaceRecognization; network images are
 * downloaded first and then handled as local files. Results reach the script as JSON objects with
 * an ok flag, and progress and scores arrive as module events.
 */
package com.taldevex.unifacerec;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FacerecModule extends UniModule implements Recognizer.CompareCallback {

    /**
     * Set by prepareModel and replaced on each call; the other methods read its readiness and its
     * modelDir and modelZipDir paths.
     */
    private ModelLoader modelLoader;
    /**
     * Created on the first successful initRecognize and reused afterwards, so later option sets
     * are merged into it rather than replacing it.
     */
    private Recognizer recognizer;
    private FaceRecognization faceRecognization;
    private Activity activity;
    private Context context;

    /**
     * Reads the script option object into Recognizer.Options. compareBase must be a non-empty
     * array whose first row holds 128 values, or an exception is thrown that initRecognize turns
     * into an ok false reply. Missing values fall back to an interval of 1000, both thresholds of
     * 0.3 and COMPARE_INPUT.
     */
    private Recognizer.Options parseRecognizeOption(JSONObject option) throws Exception {
        float[][] compareBase = option.getObject("compareBase", float[][].class);
        if (compareBase == null || compareBase.length == 0 || compareBase[0].length != 128) {
            throw new Exception("Parse CompareBase Fail");
        }
        Integer detectInterval = option.getInteger("detectInterval");
        if (detectInterval == null) {
            detectInterval = 1000;
        }
        Double detectScoreThreshold = option.getDouble("detectScoreThreshold");
        if (detectScoreThreshold == null) {
            detectScoreThreshold = 0.3;
        }
        Double recognizeThreshold = option.getDouble("recognizeThreshold");
        if (recognizeThreshold == null) {
            recognizeThreshold = 0.3;
        }
        Integer compareModeInteger = option.getInteger("compareMode");
        Recognizer.CompareMode compareMode = Recognizer.CompareMode.COMPARE_INPUT;

        // compareMode 0 selects COMPARE_INPUT, and any other integer, such as 1 or 5, selects
        // COMPARE_LAST.
        if (compareModeInteger != null) {
            compareMode = compareModeInteger == 0 ? Recognizer.CompareMode.COMPARE_INPUT : Recognizer.CompareMode.COMPARE_LAST;
        }

        return new Recognizer.Options(
                compareBase,
                compareMode,
                detectInterval,
                detectScoreThreshold,
                recognizeThreshold
        );
    }

    @UniJSMethod(uiThread = false)
    public void prepareModel(String url, final UniJSCallback callback) {
        if (url == null) return;
        // The SDK context is cast to Activity, so the module expects to run inside an Activity;
        // both are stored for the Recognizer and FaceRecognization built later.
        context = mUniSDKInstance.getContext();
        activity = (Activity) mUniSDKInstance.getContext();
        modelLoader = new ModelLoader(context, url);
        // A model already in place answers ok at once. Otherwise loading runs, the callback fires
        // on success or failure, and progress is sent meanwhile as onModelLoadProgress events.
        if (modelLoader.isReady()) {
            callback.invoke(new JSONObject() {
                {
                    put("ok", true);
                }
            });
        } else {
            modelLoader.loadModel(new ModelLoader.ModelLoadListener() {
                @Override
                public void onModelLoadSuccess() {
                    callback.invoke(new JSONObject() {
                        {
                            put("ok", true);
                        }
                    });
                }

                @Override
                public void onModelLoadProgress(int progress) {
                    sendEvent("onModelLoadProgress", progress);
                }

                @Override
                public void onModelLoadFail(Exception error) {
                    callback.invoke(new JSONObject() {
                        {
                            put("ok", false);
                            put("message", error.getMessage());
                        }
                    });
                }
            });
        }
    }

    @UniJSMethod(uiThread = false)
    public void initRecognize(JSONObject option, final UniJSCallback callback) {
        // Before a ready model exists the call returns without invoking the callback.
        if (modelLoader == null || !modelLoader.isReady()) {
            return;
        }

        try {
            Recognizer.Options recognizerOptions = parseRecognizeOption(option);
            if (recognizer == null) {
                recognizer = new Recognizer(modelLoader.modelDir, activity, context, recognizerOptions, this);
            } else {
                recognizer.mergeOption(recognizerOptions);
            }
        } catch (Exception error) {
            callback.invoke(new JSONObject() {
                {
                    put("ok", false);
                    put("message", error.getMessage());
                }
            });
            return;
        }
        // ok true is sent only when parsing and creating or merging the recognizer all succeeded.
        callback.invoke(new JSONObject() {
            {
                put("ok", true);
            }
        });

    }

    @UniJSMethod(uiThread = false)
    public void startRecognize() {
        if (recognizer != null)
            recognizer.start();
    }

    @UniJSMethod(uiThread = false)
    public void stopRecognize() {
        if (recognizer != null)
            recognizer.stop();
    }


    @UniJSMethod(uiThread = false)
    public void getNetworkImageDescriptor(String imageUrl, final UniJSCallback callback) {
        if (modelLoader == null || !modelLoader.isReady()) {
            return;
        }
        if (imageUrl == null) return;

        // The last path segment names the saved file, so "a/b/face.jpg" is stored as "face.jpg" in
        // the model zip folder, and a later image with the same name overwrites it.
        String[] urlSplit = imageUrl.split("/");
        if (urlSplit.length == 0) return;

        String filename = urlSplit[urlSplit.length - 1];

        FileUtil.downloadFile(imageUrl, modelLoader.modelZipDir, filename, new FileUtil.DownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                // Runs on the download callback thread and hands over the local path, so both
                // image sources share one recognition path and reply format.
                getLocalImageDescriptor(file.getPath(), callback);
            }

            @Override
            public void onDownloadFail(Exception error) {
                callback.invoke(new JSONObject() {
                    {
                        put("ok", false);
                        put("message", error.getMessage());
                    }
                });
            }

            @Override
            public void onDownloadProgress(int progress) {
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void getLocalImageDescriptor(String imagePath, final UniJSCallback callback) {
        if (modelLoader == null || !modelLoader.isReady()) {
            return;
        }

        if (imagePath == null) return;
        try {
            if (faceRecognization == null) {
                // Built with a null result callback because this path calls the synchronous
                // recongnize and reads its return value directly.
                faceRecognization = new FaceRecognization(modelLoader.modelDir, activity, null);
            }
            // The image is padded and scaled onto an inputSize square, turned by 0 degrees,
            // before recognition.
            Bitmap squareBitmap = Bitmap.createBitmap(FaceRecognization.inputSize, FaceRecognization.inputSize, Bitmap.Config.ARGB_8888);
            ImageUtils.padResizeToSquare(ImageUtils.getImage(imagePath), squareBitmap, 0);
            final float[][] descriptors = faceRecognization.recongnize(squareBitmap);
            // A null result yields ok false with no message; otherwise the descriptor arrays are
            // returned under data.
            if (descriptors != null) {
                callback.invoke(new JSONObject() {
                    {
                        put("ok", true);
                        put("data", descriptors);
                    }
                });
            } else {
                callback.invoke(new JSONObject() {
                    {
                        put("ok", false);
                    }
                });
            }
        } catch (Exception error) {
            callback.invoke(new JSONObject() {
                {
                    put("ok", false);
                    put("message", error.getMessage());
                }
            });
        }
    }

    @Override
    public void onCompared(double score) {
        // Forwards each score from the Recognizer to the script as an onCompared event.
        sendEvent("onCompared", score);
    }

    /**
     * Wraps the value under a detail key so every module event has the same shape on the script
     * side.
     */
    private void sendEvent(String event, Object detail) {
        Map<String, Object> map = new HashMap<>();
        map.put("detail", detail);
        mUniSDKInstance.fireModuleEvent(event, this, map);
    }
}
