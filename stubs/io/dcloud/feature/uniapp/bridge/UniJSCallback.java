// Stand-in for the uni-app runtime (host program, not rebuilt): a page's callback.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
