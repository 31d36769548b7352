package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/** Stand-in for the uni-app runtime, a host that no registry serves: only what BaVideo calls. */
public abstract class UniComponent<T extends View> {
    protected UniSDKInstance mUniSDKInstance;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** The runtime's step that builds the component's view for its page. */
    public T createView() {
        onCreate();
        T host = initComponentHostView(mUniSDKInstance.getContext());
        onHostViewInitialized(host);
        return host;
    }

    protected void onCreate() {
    }

    protected void onHostViewInitialized(T host) {
    }

    protected void onFinishLayout() {
    }

    public void onRenderFinish(int index) {
    }

    public void destroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Hands the event on to the page; here, to the log. */
    public void fireEvent(String type) {
        Log.d("UniComponent", "fireEvent " + type);
    }
}
