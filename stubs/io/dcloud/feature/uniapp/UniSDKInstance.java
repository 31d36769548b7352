package io.dcloud.feature.uniapp;

import android.content.Context;

/** Stand-in for the uni-app runtime, a host that no registry serves: only what BaVideo calls. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The page's Activity. */
    public Context getContext() {
        return context;
    }
}
