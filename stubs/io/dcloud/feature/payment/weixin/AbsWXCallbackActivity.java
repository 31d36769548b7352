package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/** Stand-in for DCloud's WeChat module, a host that no registry serves: takes WeChat's intent and finishes. */
public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getClass().getSimpleName(), "handled " + getIntent());
        finish();
    }
}
