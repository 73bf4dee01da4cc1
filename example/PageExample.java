// The start: the host's part of the uni-app runtime, run by Robolectric. It opens a page's window,
// loads the plug-ins as the runtime does at app start, then performs the steps of a page file:
//   mvn -q test -Dtest=PageExample -Dpage=example/page.json
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldevex.unifacerec.ImageUtils;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs under Robolectric with DeviceCamera as the Camera shadow. Plug-ins are made on first use by
 * name, kept for the rest of the page, and driven by reflection on their annotated methods. Events
 * sent to the instance's listener and results passed to callbacks made here each become one
 * printed line, and that list is the output tests read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageExample.DeviceCamera.class)
public class PageExample {
    /** What the camera sees; null until a page's camera step. */
    static volatile Bitmap seen;
    /** How many photos the camera has delivered. */
    static final AtomicInteger photos = new AtomicInteger();

    /** Every line printed, in order, for a test to read. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    /**
     * Plug-ins made so far, keyed by registered name, in creation order; close walks this order.
     */
    private final Map<String, Object> plugins = new LinkedHashMap<>();
    /**
     * Reverse lookup from a plug-in object to its name, used to label events. Identity keys keep
     * two equal-comparing plug-ins apart.
     */
    private final Map<Object, String> names = new IdentityHashMap<>();
    /**
     * Set by start; plugin() and show() need it, so start must run before any step.
     */
    private Activity activity;
    private UniSDKInstance instance;

    /**
     * Reads the page path from the system property, runs its steps in order, then destroys the
     * components. If a step throws, close is not reached.
     */
    @Test
    public void page() throws Exception {
        String page = System.getProperty("page", "example/page.json");
        start();
        run(JSON.parseArray(new String(Files.readAllBytes(Paths.get(page)), StandardCharsets.UTF_8)));
        close();
    }

    /** Opens the page's window on a device with a back camera 0 and a front camera 1. */
    public PageExample start() throws Exception {
        // seen and photos are static so the DeviceCamera shadow can reach them; resetting them
        // keeps one test's picture and count out of the next.
        seen = null;
        photos.set(0);
        // Registers camera 0 with facing 0 and camera 1 with facing 1, the values of
        // CAMERA_FACING_BACK and CAMERA_FACING_FRONT.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // setup() takes the activity through create, start and resume, so views can be added to
        // its window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Called before any plug-in lookup, which reads the UniSDKEngine.PLUGINS registry.
        UniSDKEngine.loadPlugins(activity.getApplication());
        // The listener labels each event with the name of its source; a source not made through
        // plugin() prints as "null".
        instance = new UniSDKInstance(activity, (source, event, params) ->
                print(names.get(source) + " event " + event + ": " + JSON.toJSONString(params)));
        // Returning this lets tests write new PageExample().start().
        return this;
    }

    /**
     * Each step is a JSON object, and its kind is chosen by the first key found in the order
     * method, prop, camera, wait. A step with several of these keys runs only the first; a step
     * with none is skipped. A missing "args" gives null, which call treats as no arguments.
     */
    public void run(JSONArray steps) throws Exception {
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.containsKey("method")) {
                call(step.getString("plugin"), step.getString("method"), step.getJSONArray("args"));
            } else if (step.containsKey("prop")) {
                setProp(step.getString("plugin"), step.getString("prop"), step.get("value"));
            } else if (step.containsKey("camera")) {
                // decodeFile gives null for a file it cannot read, and a null picture makes the
                // camera deliver no more frames.
                seen = BitmapFactory.decodeFile(step.getString("camera"));
            } else if (step.containsKey("wait")) {
                // Even a wait of 0 idles the looper once, because waitFor's loop runs at least one
                // pass.
                waitFor(step.getLongValue("wait"));
            }
        }
    }

    /** Closes the page: every component is destroyed. */
    public void close() {
        // Only components are destroyed; modules have nothing to close here.
        for (Object plugin : plugins.values()) {
            if (plugin instanceof UniComponent) {
                ((UniComponent<?>) plugin).destroy();
            }
        }
    }

    /**
     * Returns the cached plug-in, or builds it from the class registered under name. Components
     * get the three-argument constructor with no parent and no data, and their host view goes into
     * the window. Any other plug-in needs a public no-argument constructor and a public
     * mUniSDKInstance field, which receives the page's instance.
     */
    public Object plugin(String name) throws Exception {
        Object plugin = plugins.get(name);
        if (plugin != null) {
            return plugin;
        }
        // An unknown name fails here, before any object is made.
        Class<?> pluginClass = UniSDKEngine.PLUGINS.get(name);
        if (pluginClass == null) {
            throw new IllegalArgumentException("No plug-in registered as " + name);
        }
        if (UniComponent.class.isAssignableFrom(pluginClass)) {
            UniComponent<?> component = (UniComponent<?>) pluginClass
                    .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                    .newInstance(instance, null, null);
            plugins.put(name, component);
            names.put(component, name);
            show(component.getHostView());
            return component;
        }
        // getField finds only public fields, declared or inherited; without one the lookup throws
        // NoSuchFieldException.
        plugin = pluginClass.getDeclaredConstructor().newInstance();
        pluginClass.getField("mUniSDKInstance").set(plugin, instance);
        plugins.put(name, plugin);
        names.put(plugin, name);
        return plugin;
    }

    public void call(String name, String methodName, JSONArray args) throws Exception {
        Object plugin = plugin(name);
        for (Method method : plugin.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Only a UniJSCallback in the last position is supplied; one elsewhere is filled
                // from args like any other parameter.
                if (i == types.length - 1 && types[i] == UniJSCallback.class) {
                    values[i] = callback(name + "." + methodName);
                } else if (args != null && i < args.size()) {
                    // Converting to the generic type turns JSON arrays and objects into the
                    // declared lists, arrays or beans.
                    values[i] = args.getObject(i, method.getGenericParameterTypes()[i]);
                }
            }
            invoke(method, plugin, values);
            return;
        }
        throw new IllegalArgumentException(name + " has no method " + methodName);
    }

    public void setProp(String name, String prop, Object value) throws Exception {
        Object plugin = plugin(name);
        for (Method method : plugin.getClass().getMethods()) {
            UniComponentProp annotation = method.getAnnotation(UniComponentProp.class);
            if (annotation != null && annotation.name().equals(prop)) {
                // The cast to Object keeps the converted value as the single argument even when it
                // is an array, which varargs would otherwise spread.
                invoke(method, plugin, (Object) JSON.parseObject(JSON.toJSONString(value), method.getGenericParameterTypes()[0]));
                return;
            }
        }
        throw new IllegalArgumentException(name + " has no prop " + prop);
    }

    /** Runs the main looper for ms milliseconds of real time, so background work can finish. */
    public void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // Runs whatever is due at the final clock time, including tasks posted during the last
        // sleep.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Unwraps the reflection wrapper so callers see the exception the plug-in threw.
     */
    private static void invoke(Method method, Object target, Object... values) throws Exception {
        try {
            method.invoke(target, values);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Both one-shot and kept-alive results print the same way, so each progress report is its own
     * line under the same prefix.
     */
    private UniJSCallback callback(String prefix) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print(prefix + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /**
     * Locking printed ties the console line and the list entry together, so both show lines in the
     * same order; FaceFixture's readers lock the same list.
     */
    private void print(String line) {
        synchronized (printed) {
            System.out.println(line);
            printed.add(line);
        }
    }

    /** Puts a host view in the window; a TextureView gets its surface, as the renderer would. */
    private void show(View view) {
        activity.addContentView(view, new android.view.ViewGroup.LayoutParams(480, 640));
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            SurfaceTexture surface = new SurfaceTexture(0);
            textureView.setSurfaceTexture(surface);
            textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 480, 640);
        }
    }

    /** The device's camera: each photo taken gets what the camera sees as an NV21 preview frame. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * The Camera this shadow belongs to, needed for its preview size and handed back to the
         * callback.
         */
        @RealObject
        private Camera camera;

        /**
         * Each call yields at most one frame: none when there is no callback or no picture. The
         * frame is built at call time from the picture scaled to the current preview size, then
         * delivered later on the main looper, only if the camera has not been released by then.
         */
        @Implementation
        @Override
        protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
            // Reading the volatile field once means the null check and the conversion use the same
            // picture.
            Bitmap picture = seen;
            if (callback == null || picture == null) {
                return;
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            byte[] frame = nv21(Bitmap.createScaledBitmap(picture, size.width, size.height, true));
            // Posting, not calling, makes the frame arrive only when the test idles the main
            // looper, as with waitFor.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isReleased()) {
                    photos.incrementAndGet();
                    callback.onPreviewFrame(frame, camera);
                }
            });
        }

        /**
         * Integer BT.601 video-range conversion into the layout convertYUV420SPToARGB8888 reads:
         * one Y per pixel, then one V/U pair per 2x2 block, taken from the block's top-left pixel
         * with no averaging. White (255,255,255) gives Y = (220·255+128)>>8 + 16 = 235 and V = U =
         * 128; black gives Y 16.
         */
        private static byte[] nv21(Bitmap bitmap) {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            // Note the argument order, height then width. Odd sizes round the chroma up: 5x3 gives
            // 15 + 2·3·2 = 27 bytes.
            byte[] yuv = new byte[ImageUtils.getYUVByteSize(height, width)];
            int uv = width * height;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int c = argb[y * width + x];
                    int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                    yuv[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    if (y % 2 == 0 && x % 2 == 0) {
                        // A chroma row holds ((width+1)/2)·2 bytes. For a 4x4 frame, pixel (2,2)
                        // maps to 16 + 1·4 + 1·2 = 22 for V and 23 for U.
                        int index = uv + (y / 2) * ((width + 1) / 2) * 2 + (x / 2) * 2;
                        yuv[index] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                        yuv[index + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    }
                }
            }
            return yuv;
        }

        /**
         * Keeps results in 0..255 before the byte cast; values above 127 become negative bytes,
         * which readers undo with & 0xFF.
         */
        private static int clamp(int value) {
            return Math.max(0, Math.min(255, value));
        }
    }
}
