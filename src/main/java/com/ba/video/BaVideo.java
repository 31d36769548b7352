/*
 * Embeds a video player in a uni-app page as a native component whose host view is a plain
 * FrameLayout. Setting the "data" property takes the shared player registered as "pip", gives it a
 * new StandardVideoController and adds it to that container. If the floating window is showing, it
 * is closed and the controller copies the running player's states; otherwise the player gets the
 * new URL. The JS methods then control playback, scaling, volume, screenshots and screen modes on
 * that player, replying through onResult. Page lifecycle calls and startFloat pass playback
 * control to the PIPManager singleton.
 */
package com.ba.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.ba.video.util.BitmapUtil;
import com.ba.video.util.LogUtils;
import com.ba.video.util.PCU;
import com.ba.video.util.PIPManager;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videoplayer.player.BaseVideoView;
import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.player.VideoViewManager;

public class BaVideo extends UniComponent<FrameLayout> {
    /**
     * Set in initComponentHostView and later cast to Activity, so the component must be hosted in
     * an Activity context.
     */
    Context context;

    public static final String TAG = "BaVideo";
    /**
     * Stays null until setVideoData gets past the PCU.abc check, so most JS methods below return
     * early until then.
     */
    VideoView videoView;
    /**
     * Kept so startFloat can hand the current address to PIPManager.
     */
    String url;

    FrameLayout playerContainer;

    public BaVideo(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        LogUtils.d(TAG, "initComponentHostView");
        this.context = context;
        playerContainer = new FrameLayout(context);
        // Full width, with height taken from the content, so the page layout decides how tall the
        // player is.
        playerContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return playerContainer;
    }


    @UniComponentProp(name = "data")
    public void setVideoData(JSONObject data) {
        LogUtils.d(TAG, "setVideoData");
        // If PCU.abc returns false for the activity, no field changes and no player is attached.
        if(!PCU.abc((Activity) context)) {
            return;
        }
        // The URL is read without a key check; title and thumbUrl fall back to empty strings, and
        // thumbUrl is read but not used further here.
        url = data.getString("url");
        String title = "";
        if(data.containsKey("title")){
            title = data.getString("title");
        }
        String thumbUrl = "";
        if(data.containsKey("thumbUrl")){
            thumbUrl = data.getString("thumbUrl");
        }
        PIPManager pip = PIPManager.getInstance(context);
        videoView = VideoViewManager.instance().get("pip");
        StandardVideoController standardVideoController = new StandardVideoController(context);
        // The second argument is passed as false, with the title string shown by the default
        // controls.
        standardVideoController.addDefaultControlComponent(title,false);
        videoView.setVideoController(standardVideoController);

        // When the floating window is already playing, the URL is not set again; instead the new
        // controller copies the player and play states so its UI matches the stream that keeps
        // running.
        if (pip.isStartFloatWindow()) {
            pip.stopFloatWindow();

            standardVideoController.setPlayerState(videoView.getCurrentPlayerState());
            standardVideoController.setPlayState(videoView.getCurrentPlayState());
        } else {
            videoView.setUrl(url);
        }
        // The shared player may still sit in an earlier container; a view takes one parent only.
        pip.detach();
        playerContainer.addView(videoView);
    }

    @UniJSMethod
    public void setStateListener(UniJSCallback callback) {
        if(videoView == null) {
            onResult(callback, false, "error: videoView is null");
            return;
        }
        try {
            // Each player or play state change sends {action, playerState or playState} to the
            // same callback, which stays alive because onResult uses invokeAndKeepAlive.
            videoView.setOnStateChangeListener(new BaseVideoView.SimpleOnStateChangeListener() {
                @Override
                public void onPlayerStateChanged(int playerState) {
                    super.onPlayerStateChanged(playerState);
                    JSONObject result = new JSONObject();
                    result.put("action", "onPlayerStateChanged");
                    result.put("playerState", playerState);
                    onResult(callback, true, "success", result);
                }

                @Override
                public void onPlayStateChanged(int playState) {
                    super.onPlayStateChanged(playState);
                    JSONObject result = new JSONObject();
                    result.put("action", "onPlayStateChanged");
                    result.put("playState", playState);
                    onResult(callback, true, "success", result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "error: " + e.getMessage());
        }
    }

    @UniJSMethod
    public void setUrl(String value) {
        if(videoView == null) {
            return;
        }
        url = value;
        // Releasing first tears down the current source so the new address loads from a fresh
        // state; start then plays it at once.
        videoView.release();
        videoView.setUrl(url); //设置视频地址
        videoView.start(); //开始播放，不调用则不自动播放
    }

    @UniJSMethod
    public void replay() {
        if(videoView == null) {
            return;
        }
        // Release then start plays the address already set from the beginning again.
        videoView.release();
        videoView.start(); //开始播放，不调用则不自动播放
    }

    @UniJSMethod
    public void setLooping(boolean value) {
        if(videoView == null) {
            return;
        }
        videoView.setLooping(value);
    }

    @UniJSMethod
    public void startFullScreen() {
        if(videoView == null) {
            return;
        }
        videoView.startFullScreen();
    }

    @UniJSMethod
    public void stopFullScreen() {
        if(videoView == null) {
            return;
        }
        videoView.stopFullScreen();
    }

    @UniJSMethod
    public void isFullScreen(UniJSCallback callback) {
        // There is no null check here; when no data has been set, the exception is caught and sent
        // back as a failure with ok false.
        try {
            JSONObject result = new JSONObject();
            result.put("isFullScreen", videoView.isFullScreen());
            onResult(callback, true, "success", result);
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "isFullScreen error");
        }
    }

    @UniJSMethod
    public void startTinyScreen() {
        if(videoView == null) {
            return;
        }
        videoView.startTinyScreen();
    }

    @UniJSMethod
    public void stopTinyScreen() {
        if(videoView == null) {
            return;
        }
        videoView.stopTinyScreen();
    }

    @UniJSMethod
    public void isTinyScreen(UniJSCallback callback) {
        // Same pattern as isFullScreen: a missing player ends in the catch and a failure reply.
        try {
            JSONObject result = new JSONObject();
            result.put("isTinyScreen", videoView.isTinyScreen());
            onResult(callback, true, "success", result);
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "isTinyScreen error");
        }
    }

    /**
     * Maps the scale type passed from JS (1-6) onto the player's screen scale type.
     * @param value
     */
    @UniJSMethod
    public void setScaleType(int value) {
        if(videoView == null) {
            return;
        }
        // JS 4 is the original size and 5 fills the view. Any other value leaves the scale type
        // unchanged.
        switch (value) {
            // Example: 2 sets a 16:9 frame, 6 crops to fill from the centre, and 0 or 7 match no
            // case.
            case 1:
                videoView.setScreenScaleType(BaseVideoView.SCREEN_SCALE_DEFAULT);
                break;
            case 2:
                videoView.setScreenScaleType(BaseVideoView.SCREEN_SCALE_16_9);
                break;
            case 3:
                videoView.setScreenScaleType(BaseVideoView.SCREEN_SCALE_4_3);
                break;
            case 4:
                videoView.setScreenScaleType(BaseVideoView.SCREEN_SCALE_ORIGINAL);
                break;
            case 5:
                videoView.setScreenScaleType(BaseVideoView.SCREEN_SCALE_MATCH_PARENT);
                break;
            case 6:
                videoView.setScreenScaleType(BaseVideoView.SCREEN_SCALE_CENTER_CROP);
                break;
        }
    }

    @UniJSMethod
    public void setSpeed(float value) {
        if(videoView == null) {
            return;
        }
        videoView.setSpeed(value);
    }

    @UniJSMethod
    public void setScreenShot(UniJSCallback callback) {
        // When no player is attached, the callback is never invoked, so the JS side gets no reply
        // at all.
        if(videoView == null) {
            return;
        }
        try {
            String base64 = BitmapUtil.tranBitmapToBase64(videoView.doScreenShot());
            // The encoder's line breaks would break a data URI, so CR/LF pairs, newlines, literal
            // backslash-n text and all other whitespace are removed; for example "AB\nCD" becomes
            // "ABCD".
            base64 = base64.replaceAll("(\\r\\n|\\n|\\\\n|\\s)", "");
            JSONObject result = new JSONObject();
            // The JPEG data URI prefix lets the page use the string directly as an image source.
            result.put("base64", "data:image/jpeg;base64," + base64);
            onResult(callback, true, "success", result);
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "ScreenShot error");
        }
    }

    @UniJSMethod
    public void setReversal(boolean value) {
        if(videoView == null) {
            return;
        }
        videoView.setMirrorRotation(value);
    }

    @UniJSMethod
    public void setMute(boolean value) {
        if(videoView == null) {
            return;
        }
        videoView.setMute(value);
    }

    @UniJSMethod
    public void setVolume(float value) {
        // Example: setVolume(0.5) sets both left and right channels to 0.5.
        setVolume(value, value);
    }

    // Not exported: the bridge registers methods by name, so JS reaches the one-argument form.
    public void setVolume(float leftVolume, float rightVolume) {
        if(videoView == null) {
            return;
        }
        videoView.setVolume(leftVolume, rightVolume);
    }

    @UniJSMethod
    public void setSeekTo(int value) {
        if(videoView == null) {
            return;
        }
        // seekTo moves the position in the running stream, unlike setPosition below.
        videoView.seekTo(value);
    }

    @UniJSMethod
    public void setPosition(int value) {
        if(videoView == null) {
            return;
        }
        // The value goes to skipPositionWhenPlay rather than seekTo, so it sets the point playback
        // starts from instead of jumping within the current stream.
        videoView.skipPositionWhenPlay(value);
    }

    @UniJSMethod
    public void getVideoInfo(UniJSCallback callback) {
        try {
            // The first two entries of the size array are taken as width and height.
            int[] size = videoView.getVideoSize();
            float speed = videoView.getSpeed();
            long tcpSpeed = videoView.getTcpSpeed();
            long duration = videoView.getDuration();
            long position = videoView.getCurrentPosition();
            int playerState = videoView.getCurrentPlayerState();
            int playState = videoView.getCurrentPlayState();
            int percentage = videoView.getBufferedPercentage();
            boolean isFull = videoView.isFullScreen();
            boolean isMute = videoView.isMute();
            boolean isPlaying = videoView.isPlaying();


            JSONObject result = new JSONObject();
            result.put("width", size[0]);
            result.put("height", size[1]);
            result.put("speed", speed);
            result.put("tcpSpeed", tcpSpeed);
            result.put("duration", duration);
            result.put("position", position);
            result.put("playerState", playerState);
            result.put("playState", playState);
            result.put("bufferedPercentage", percentage);
            result.put("isFullScreen", isFull);
            result.put("isMute", isMute);
            result.put("isPlaying", isPlaying);
            onResult(callback, true, "success", result);
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "getVideoSize error");
        }
    }

    @UniJSMethod
    public void startFloat() {
        LogUtils.d(TAG, "startFloat");
        // The SDK instance's context is used to start the settings screen for a result, which
        // comes back to onActivityResult.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        // Without overlay permission, the user is sent to this app's overlay settings page with
        // request code 10000; the float window is started only after onActivityResult sees the
        // permission granted.
        if (!Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            activity.startActivityForResult(intent, 10000);
        } else {
            // The URL goes to PIPManager before the window starts, so the float plays what this
            // component last loaded; "onBack" then tells the page to leave.
            PIPManager.getInstance(context).setUrl(url);
            PIPManager.getInstance(context).startFloatWindow();
            PIPManager.getInstance(context).resume();
            fireEvent("onBack");
        }
    }

    @UniJSMethod
    public void onPageInit() {
        LogUtils.d(TAG, "onPageInit");
    }

    @UniJSMethod
    public void onPageLoad() {
        LogUtils.d(TAG, "onPageLoad");
    }

    @UniJSMethod
    public void onPageShow() {
        LogUtils.d(TAG, "onPageShow");
        // Paired with onPageHide: playback resumes when the page shows again and pauses when it is
        // hidden.
        PIPManager.getInstance(context).resume();
    }

    @UniJSMethod
    public void onPageReady() {
        LogUtils.d(TAG, "onPageReady");
    }

    @UniJSMethod
    public void onPageHide() {
        LogUtils.d(TAG, "onPageHide");
        PIPManager.getInstance(context).pause();
    }

    @UniJSMethod
    public void onPageUnload() {
        LogUtils.d(TAG, "onPageUnload");
        // Leaving the page resets the shared PIPManager; destroy does the same for when the
        // component is torn down.
        PIPManager.getInstance(context).reset();
    }

    /**
     * This hook and the next three only call the parent and log.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        LogUtils.d(TAG, "onCreate");
    }

    @Override
    protected void onHostViewInitialized(FrameLayout host) {
        super.onHostViewInitialized(host);
        LogUtils.d(TAG, "onHostViewInitialized");
    }

    @Override
    protected void onFinishLayout() {
        super.onFinishLayout();
        LogUtils.d(TAG, "onFinishLayout");
    }

    @Override
    public void onRenderFinish(int index) {
        super.onRenderFinish(index);
        LogUtils.d(TAG, "onRenderFinish");
    }


    @Override
    public void destroy() {
        super.destroy();
        LogUtils.d(TAG, "destroy");
        // Reset runs after super.destroy, so the shared player is also reset when the component
        // goes away.
        PIPManager.getInstance(context).reset();
    }

    @UniJSMethod
    public void onPageBack() {
        LogUtils.d(TAG, "onPageBack");
        // Pause comes before onBackPress, so PIPManager handles the back press with playback
        // already stopped.
        PIPManager.getInstance(context).pause();
        PIPManager.getInstance(context).onBackPress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(TAG, "onActivityResult");
        // Only the overlay permission request started by startFloat is handled; if the user
        // declined, nothing happens and no event is fired.
        if (requestCode == 10000) {
            if (Settings.canDrawOverlays(context)) {
                PIPManager.getInstance(context).startFloatWindow();
                PIPManager.getInstance(context).resume();
                fireEvent("onBack");
            }
        }
    }

    /**
     * Shorthand for a reply with no data object, used for error replies.
     */
    private void onResult(UniJSCallback callback, boolean ok, String msg) {
        onResult(callback, ok, msg, null);
    }

    private void onResult(UniJSCallback callback, boolean ok, String msg, JSONObject data) {
        // A null callback means JS did not ask for a reply, so nothing is built or sent.
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("ok", ok);
        result.put("msg", msg);
        // The data key is left out when there is no payload, so error replies carry only ok and
        // msg.
        if (data != null) {
            result.put("data", data);
        }
        // invokeAndKeepAlive keeps the callback usable, which the state listener needs because it
        // replies many times.
        callback.invokeAndKeepAlive(result);
    }

}
