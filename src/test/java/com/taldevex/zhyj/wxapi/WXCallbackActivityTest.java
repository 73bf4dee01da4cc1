/*
 * Checks that both callback activities are declared exported in the manifest and finish as soon as
 * they are created.
 */
package com.taldevex.zhyj.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivityTest {
    @Test
    public void bothCallbackActivitiesAreDeclaredOpenAndFinish() throws Exception {
        for (Class<? extends Activity> type : java.util.List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), type);
            // getActivityInfo throws NameNotFoundException for an undeclared activity, so a
            // missing declaration also fails the test.
            assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0).exported);
            // Only create() runs, so isFinishing being true shows finish was called during
            // onCreate.
            assertTrue(Robolectric.buildActivity(type).create().get().isFinishing());
        }
    }
}
