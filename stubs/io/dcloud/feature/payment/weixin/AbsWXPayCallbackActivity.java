// Stand-in for the uni-app runtime's WeChat pay callback (billing service, not rebuilt): a plain
// activity that finishes once created and never reports a payment as made.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
