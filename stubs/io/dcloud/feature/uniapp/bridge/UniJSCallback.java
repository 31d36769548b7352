package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app runtime, a host that no registry serves: only what BaVideo calls. */
public interface UniJSCallback {
    /** Hands data to the page's JS function and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}
