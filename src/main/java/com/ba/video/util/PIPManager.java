/*
 * A lazily built singleton holds one VideoView made on the application context and moves it
 * between a page's views and a system overlay window. isShowing is the only state:
 * startFloatWindow detaches the view from its page first, since a view takes only one parent, and
 * while it floats pause and reset return early. stopFloatWindow just removes the window, leaving
 * the view parentless for a page to attach.
 */
package com.ba.video.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.ViewGroup;
import android.view.WindowManager;

import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.player.VideoViewManager;

/**
 * Owns the player shared under the key "pip" and the overlay window it floats in.
 */
public class PIPManager {
    private static PIPManager instance;
    private final VideoView videoView;
    private final WindowManager windowManager;
    private boolean isShowing;

    private PIPManager(Context context) {
        Context app = context.getApplicationContext();
        videoView = new VideoView(app);
        // Registration lets other code fetch this same player by key.
        VideoViewManager.instance().add(videoView, "pip");
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    }

    public static synchronized PIPManager getInstance(Context context) {
        if (instance == null) {
            instance = new PIPManager(context);
        }
        return instance;
    }

    public void setUrl(String url) {
        videoView.setUrl(url);
    }

    public void startFloatWindow() {
        if (isShowing) {
            return;
        }
        detach();
        // Half the screen width at 16:9 with integer division: a 1080 px wide screen gives 540 by
        // 303.
        int width = videoView.getResources().getDisplayMetrics().widthPixels / 2;
        windowManager.addView(videoView, new WindowManager.LayoutParams(width, width * 9 / 16,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
        isShowing = true;
    }

    public void stopFloatWindow() {
        if (!isShowing) {
            return;
        }
        windowManager.removeViewImmediate(videoView);
        isShowing = false;
    }

    public boolean isStartFloatWindow() {
        return isShowing;
    }

    public void resume() {
        videoView.resume();
    }

    /** Pause and reset leave a floating player alone: the page it left hides and unloads. */
    public void pause() {
        if (!isShowing) {
            videoView.pause();
        }
    }

    public void reset() {
        if (isShowing) {
            return;
        }
        detach();
        // Releases playback and drops the controller, leaving a bare view for the next page.
        videoView.release();
        videoView.setVideoController(null);
    }

    public boolean onBackPress() {
        return videoView.onBackPressed();
    }

    /**
     * Only a ViewGroup parent is removed; a window's root is not one, so this leaves the overlay
     * alone.
     */
    public void detach() {
        if (videoView.getParent() instanceof ViewGroup) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
    }
}
