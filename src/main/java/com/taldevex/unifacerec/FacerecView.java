/*
 * Hosts a camera preview on a TextureView and gathers face descriptors from it for a uni-app page.
 * Once the surface exists, a CameraProcessor is bound to it and onReady fires. prepareModel loads
 * the model and builds a FaceRecognization that reports back to this view. startPreview opens a
 * camera, and startRecognize starts a loop: each photo goes through onCameraImage to background
 * recognition, and onRecognizeResult stores single-face descriptors, tries to pick a matching
 * pair, and otherwise schedules the next photo after detectInterval. A chosen pair is sent as
 * onDone and ends the loop by clearing the timer.
 */
package com.taldevex.unifacerec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FacerecView extends UniComponent<TextureView> implements FaceRecognization.ResultCallback, CameraProcessor.ImageCallback {

    private TextureView mView;
    private Context mContext;
    private Activity mActivity;
    private FaceRecognization mRecognization;
    private ModelLoader modelLoader;

    private CameraProcessor mCameraProcessor;

    /**
     * Single-face descriptors collected during the current round; startRecognize clears them.
     */
    private List<float[]> descriptors = new ArrayList<>();
    /**
     * Non-null while a round is running. onRecognizeResult schedules the next photo only while it
     * is set, so cancelling and nulling it stops the loop.
     */
    private Timer timer;
    private int detectInterval = 1000;
    /**
     * Bounds for an accepted pair: its distance must lie strictly between minAcceptDistance and
     * maxAcceptDistance.
     */
    private double minAcceptDistance = 0.03;
    private double maxAcceptDistance = 0.2;
    private int minDetectCount = 3;

    public FacerecView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @UniComponentProp(name = "detectInterval")
    public void setDetectInterval(int interval) {
        // Values of zero or below are ignored and the previous interval is kept.
        if (interval > 0) this.detectInterval = interval;
    }

    @UniComponentProp(name = "minAcceptDistance")
    public void setMinAcceptDistance(double minAcceptDistance) {
        // Values outside the open range 0 to 1 are ignored, as in setMaxAcceptDistance.
        if (minAcceptDistance > 0 && minAcceptDistance < 1) this.minAcceptDistance = minAcceptDistance;
    }

    @UniComponentProp(name = "maxAcceptDistance")
    public void setMaxAcceptDistance(double maxAcceptDistance) {
        if (maxAcceptDistance < 1 && maxAcceptDistance > 0) this.maxAcceptDistance = maxAcceptDistance;
    }

    @UniComponentProp(name = "minDetectCount")
    public void setMinDetectCount(int minDetectCount) {
        // Counts below 3 are ignored, so at least three descriptors are gathered before pairs are
        // compared.
        if (minDetectCount >= 3) this.minDetectCount = minDetectCount;
    }

    @Override
    protected TextureView initComponentHostView(Context context) {
        mContext = context;

        mView = new TextureView(context);
        mView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The processor is created only once the surface texture exists, which is why
                // startPreview and startRecognize depend on onReady having fired; frames are sized
                // to the recognizer's inputSize.
                mCameraProcessor = new CameraProcessor(mActivity, FacerecView.this, FaceRecognization.inputSize, mView.getSurfaceTexture());
                sendEvent("onReady", 1);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        // Set before the host view is returned; the surface listener, recognizer setup and
        // sendEvent all use it.
        mActivity = (Activity) context;

        return mView;
    }

    @Override
    public void onCameraImage(Bitmap bitmap) {
        // Recognition runs in the background, and its result arrives later through
        // onRecognizeResult.
        mRecognization.recongnizeInBackgroud(bitmap);
    }

    /**
     * Compares every pair of stored descriptors and keeps the pair with the largest distance that
     * is still under maxAcceptDistance. It accepts that pair only if its distance exceeds
     * minAcceptDistance. With the defaults 0.03 and 0.2, pair distances of 0.25, 0.1 and 0.02
     * select 0.1, so that pair is sent as onDone. If every distance were 0.02, best would stay 0
     * and false is returned.
     */
    private boolean chooseDescriptors() {
        float[] best1 = null, best2 = null;
        double best = 0;
        int size = descriptors.size();

        for (int index = 0; index < size; index++) {
            float[] f1 = descriptors.get(index);
            for (int index1 = index + 1; index1 < size; index1++) {
                float[] f2 = descriptors.get(index1);
                double distance = FaceRecognization.euclideanDistance(f1, f2);
                if (distance < maxAcceptDistance && distance > best) {
                    best = distance;
                    best1 = f1;
                    best2 = f2;
                }
            }
        }

        if (best > minAcceptDistance) {
            List<float[]> bestDescriptors = new ArrayList<>();
            bestDescriptors.add(best1);
            bestDescriptors.add(best2);
            sendEvent("onDone", bestDescriptors);

            // Clearing the timer ends the loop, since onRecognizeResult schedules a photo only
            // while timer is set.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onRecognizeResult(float[][] ds) {
        // Results with no face or more than one face are not stored, but the next photo is still
        // scheduled.
        if (ds != null && ds.length == 1) {
            descriptors.add(ds[0]);
        }

        // Pairs are tried only once minDetectCount descriptors exist; with the default 3, the
        // third single-face result is the first that can end the round.
        if (descriptors.size() >= minDetectCount) {
            boolean choosed = chooseDescriptors();

            if (choosed)
                return;
        }

        if (timer != null) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mCameraProcessor.takePhoto();
                }
            }, detectInterval);
        }
    }

    /**
     * Builds the FaceRecognization with this view as its result callback and reports ok, or the
     * construction error message, to the script.
     */
    private void initRecognize(UniJSCallback callback) {
        try {
            mRecognization = new FaceRecognization(modelLoader.modelDir, mActivity, this);
        } catch (Exception e) {
            callback.invoke(new JSONObject() {
                {
                    put("ok", false);
                    put("message", e.getMessage());
                }
            });
            return;
        }
        callback.invoke(new JSONObject() {
            {
                put("ok", true);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void prepareModel(String url, final UniJSCallback callback) {
        if (url == null) return;
        modelLoader = new ModelLoader(mContext, url);
        // The recognizer is built as soon as the model is ready, so an ok reply also means
        // recognition can start.
        if (modelLoader.isReady()) {
            initRecognize(callback);
        } else {
            modelLoader.loadModel(new ModelLoader.ModelLoadListener() {
                @Override
                public void onModelLoadSuccess() {
                    initRecognize(callback);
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
    public void startPreview(int cameraId, UniJSCallback callback) {
        // Depends on mCameraProcessor, which exists only after the surface became available; the
        // chosen preview size is returned as width and height.
        Camera.Size size = mCameraProcessor.startPreviewCamera(cameraId);
        callback.invoke(new JSONObject() {{
            put("ok", true);
            put("width", size.width);
            put("height", size.height);
        }});
    }

    @UniJSMethod(uiThread = true)
    public void startRecognize() {
        if (modelLoader == null || !modelLoader.isReady()) {
            return;
        }
        if (mRecognization == null) return;

        // Each round starts from an empty list, so descriptors from an earlier round never pair
        // with new ones.
        descriptors.clear();

        // A timer left from an unfinished round is reused.
        if (timer == null) {
            timer = new Timer();
        }
        // The first photo is taken at once; later ones are scheduled from onRecognizeResult.
        mCameraProcessor.takePhoto();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();

    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();

    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void destroy() {
        super.destroy();
        // mCameraProcessor is null if the surface never became available.
        if (mCameraProcessor != null) {
            mCameraProcessor.stop();
        }
        if (mRecognization != null) {
            mRecognization.close();
        }
        // The timer is nulled as well, since a recognition still running would otherwise schedule
        // on a cancelled Timer and throw.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    private void sendEvent(String event, Object detail) {
        // fireEvent is posted to the UI thread whatever thread calls this, so events from
        // recognition and from model loading callbacks reach the page the same way.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map map = new HashMap();
                map.put("detail", detail);
                fireEvent(event, map);
            }
        });
    }
}
