// Stand-in for the uni-app runtime (host program, not rebuilt): the plug-in registry, and the
// plug-in loading the runtime does at app start from assets/dcloud_uniplugins.json.
package io.dcloud.feature.uniapp;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.common.WXException;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class UniSDKEngine {
    public static final Map<String, Class<?>> PLUGINS = new HashMap<>();

    /**
     * The global flag is ignored here; in the runtime one module object then serves every page.
     */
    public static void registerModule(String name, Class<? extends UniModule> moduleClass, boolean global) throws WXException {
        register(name, moduleClass);
    }

    public static void registerComponent(String name, Class<? extends UniComponent> componentClass) throws WXException {
        register(name, componentClass);
    }

    private static void register(String name, Class<?> pluginClass) throws WXException {
        if (name == null || pluginClass == null) {
            throw new WXException("Invalid plugin registration: " + name);
        }
        PLUGINS.put(name, pluginClass);
    }

    @SuppressWarnings("unchecked")
    public static void loadPlugins(Application application) throws Exception {
        JSONObject config;
        try (InputStream in = application.getAssets().open("dcloud_uniplugins.json")) {
            config = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
        }
        for (Object item : config.getJSONArray("nativePlugins")) {
            JSONObject entry = (JSONObject) item;
            String hooksClass = entry.getString("hooksClass");
            if (hooksClass != null) {
                ((UniAppHookProxy) Class.forName(hooksClass).getDeclaredConstructor().newInstance()).onCreate(application);
            }
            if (entry.getJSONArray("plugins") == null) {
                continue;
            }
            for (Object p : entry.getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) p;
                Class<?> pluginClass = Class.forName(plugin.getString("class"));
                if ("component".equals(plugin.getString("type"))) {
                    registerComponent(plugin.getString("name"), (Class<? extends UniComponent>) pluginClass);
                } else {
                    registerModule(plugin.getString("name"), (Class<? extends UniModule>) pluginClass, false);
                }
            }
        }
    }
}
