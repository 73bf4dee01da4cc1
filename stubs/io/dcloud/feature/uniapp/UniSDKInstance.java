// Stand-in for the uni-app runtime (host program, not rebuilt): one page's instance. Events that
// plug-ins fire go to whatever hosts the page.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    public interface EventListener {
        void onEvent(Object source, String event, Map<String, Object> params);
    }

    private final Context context;
    private final EventListener listener;

    public UniSDKInstance(Context context, EventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public void fireModuleEvent(String event, Object module, Map<String, Object> params) {
        listener.onEvent(module, event, params);
    }
}
