// Stand-in for the uni-app runtime (host program, not rebuilt): the error a registration throws.
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
