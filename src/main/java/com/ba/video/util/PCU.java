package com.ba.video.util;

import android.app.Activity;

/**
 * The component's licence check. This project holds no licence for any app, so it refuses.
 */
public class PCU {
    public static boolean abc(Activity activity) {
        LogUtils.d("PCU", activity.getPackageName() + " is not licensed");
        return false;
    }
}
