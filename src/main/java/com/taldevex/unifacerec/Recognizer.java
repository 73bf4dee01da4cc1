/*
 * Runs a camera-to-face-comparison loop. CameraProcessor hands each captured bitmap to
 * onCameraImage, which passes it to FaceRecognization in the background. onRecognizeResult then
 * finds the smallest Euclidean distance between the detected face features and either the stored
 * base features or the last matched face, and reports it to the CompareCallback. While a timer
 * exists, each result schedules the next photo after detectInterval. That keeps start's loop
 * running until stop or close clears the timer.
 */
package com.taldevex.unifacerec;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.Timer;
import java.util.TimerTask;

public class Recognizer implements FaceRecognization.ResultCallback, CameraProcessor.ImageCallback {

    public enum CompareMode{
        COMPARE_INPUT,
        COMPARE_LAST,
    }

    /**
     * Fields are boxed so that mergeOption can treat null as "leave the current value unchanged".
     */
    public static class Options{
        public float[][] compareBase;
        public CompareMode mode;
        public Integer detectInterval;
        public Double detectScoreThreshold;
        public Double recognizeThreshold;

        public Options(
                float[][] compareBase,
                CompareMode mode,
                Integer detectInterval,
                Double detectScoreThreshold,
                Double recognizeThreshold
        ) {
            this.compareBase = compareBase;
            this.mode = mode;
            this.detectInterval = detectInterval;
            this.detectScoreThreshold = detectScoreThreshold;
            this.recognizeThreshold = recognizeThreshold;
        }
    }

    private CameraProcessor cameraProcessor;
    private FaceRecognization recognization;
    private CompareCallback compareHandler;
    private Timer timer;

    private Activity activity;
    private Context context;
    private Options options;

    /**
     * Feature vector of the face matched on the previous result in COMPARE_LAST mode. Once set,
     * comparisons use it instead of compareBase.
     */
    private float[] lastResult;

    public Recognizer(String modelDir, Activity activity, Context context, Options options, CompareCallback callback){
        this.activity = activity;
        this.context = context;
        this.options = options;
        compareHandler = callback;
        cameraProcessor = new CameraProcessor(activity, this, FaceRecognization.inputSize);
        recognization = new FaceRecognization(modelDir, activity, this);
        recognization.scoreThreshold = options.detectScoreThreshold;
    }

    public Recognizer(Activity activity, Context context, Options options, CompareCallback callback){
        this.activity = activity;
        this.context = context;
        this.options = options;
        compareHandler = callback;
        cameraProcessor = new CameraProcessor(activity, this, FaceRecognization.inputSize);
        recognization = new FaceRecognization(context.getAssets(), activity, this);
        recognization.scoreThreshold = options.detectScoreThreshold;
    }

    /**
     * The timer is what makes onRecognizeResult schedule the next photo. It must exist before the
     * first takePhoto, or the loop stops after one result.
     */
    public void start(){
        cameraProcessor.startCamera();
        if(timer == null){
            timer = new Timer();
        }
        cameraProcessor.takePhoto();
    }

    /**
     * Creates no timer, so the result of this photo schedules nothing further, unless an earlier
     * start left a timer running.
     */
    public void takeOne(){
        cameraProcessor.startCamera();
        cameraProcessor.takePhoto();
        cameraProcessor.stop();
    }

    public void close(){
        cameraProcessor.stop();
        recognization.close();
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Unlike close, this keeps the recognizer open, so start can be called again afterwards.
     */
    public void stop(){
        cameraProcessor.stop();
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    public void mergeOption(Options options){
        if(options.compareBase != null){
            this.options.compareBase = options.compareBase;
        }
        if(options.detectInterval != null){
            this.options.detectInterval = options.detectInterval;
        }
        if(options.detectScoreThreshold != null){
            this.options.detectScoreThreshold = options.detectScoreThreshold;
            recognization.scoreThreshold = options.detectScoreThreshold;
        }
        if(options.recognizeThreshold != null){
            this.options.recognizeThreshold = options.recognizeThreshold;
        }
        // Mode is copied whenever it differs, unlike the other fields, so a null mode in the
        // argument replaces the current one.
        if(options.mode != this.options.mode){
            this.options.mode = options.mode;
        }
    }

    @Override
    public void onCameraImage(Bitmap bitmap) {
        recognization.recongnizeInBackgroud(bitmap);
    }

    @Override
    public void onRecognizeResult(float[][] result) {
        // Starts at 1, so only distances below 1 are counted as matches. If no pair is closer, or
        // result is null, 1 is reported and fr stays null.
        double d =  1;
        if(result != null) {
            float[] fr = null;
            // This branch is used only in COMPARE_LAST mode once a previous match exists;
            // otherwise comparison falls through to compareBase. Example: one base vector and two
            // faces at distances 0.8 and 0.5 give d = 0.5, and fr becomes the second face.
            if (options.mode == CompareMode.COMPARE_LAST && lastResult != null) {
                for (int feat_j = 0; feat_j < result.length; feat_j++) {
                    double tmp_d = FaceRecognization.euclideanDistance(result[feat_j], lastResult);
                    if (d > tmp_d) {
                        d = tmp_d;
                        fr = result[feat_j];
                    }
                }
            } else if (options.compareBase != null) {
                for (int base_i = 0; base_i < options.compareBase.length; base_i++) {
                    float[] baseFr = options.compareBase[base_i];
                    for (int feat_j = 0; feat_j < result.length; feat_j++) {
                        double tmp_d = FaceRecognization.euclideanDistance(result[feat_j], baseFr);
                        if(d > tmp_d){
                            d = tmp_d;
                            fr = result[feat_j];
                        }
                    }
                }
            }
            // Only a distance under recognizeThreshold updates the remembered face, so a poor
            // match does not become the reference for later frames.
            if(options.mode == CompareMode.COMPARE_LAST && d < options.recognizeThreshold){
                lastResult  = fr;
            }
        }

        if(compareHandler != null){
            compareHandler.onCompared(d);
        }

        // A null timer (after stop, close, or in takeOne) ends the capture loop here.
        if(timer != null) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    cameraProcessor.takePhoto();
                }
            };
            timer.schedule(task, options.detectInterval);
        }
    }

    public interface CompareCallback {
        void onCompared(double result);
    }
}
