// Stand-in for the video SDK's decoder internals, whose matching build no registry serves:
// null-safe equality.
package com.tencent.liteav.base.util;

import java.util.Objects;

public class CommonUtil {
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
