// Stand-in for the uni-app runtime (host program, not rebuilt): the hook a plug-in config names
// as hooksClass; the runtime calls onCreate when the app starts.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
