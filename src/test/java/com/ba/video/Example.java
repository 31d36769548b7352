/*
 * Prints what each step yields instead of checking it: ShadowLog.stream routes log output to
 * standard out, and one callback prints each reply it gets. The float request first goes out
 * without overlay permission and the printed intent shows what was asked; then the grant and
 * result are delivered before floating is tried again. The page lifecycle then runs in order, and
 * the WeChat activities are launched.
 */
package com.ba.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import uni.net.qianjin.BuildConfig;

/**
 * Does the hosts' part, and asserts nothing: a uni-app page with BaVideo, called as its JS would,
 * then WeChat's two callbacks. The licence check is not passed here.
 * Run: mvn -q test -Dtest=Example [-Durl=...] [-Dtitle=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        JSONObject data = new JSONObject();
        // System properties override the source and title; the defaults apply when they are
        // absent.
        data.put("url", System.getProperty("url", "http://localhost/video.mp4"));
        data.put("title", System.getProperty("title", "Example"));
        // Registered under whichever URL is used, with a 60000 ms duration and no preparation
        // delay, before the data prop reaches the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(data.getString("url")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));

        Activity page = Robolectric.setupActivity(Activity.class);
        // UniComponent's constructor needs only the instance.
        BaVideo video = new BaVideo(new UniSDKInstance(page), null, null);
        page.setContentView(video.createView());
        video.setVideoData(data);
        UniJSCallback print = reply -> System.out.println("reply: " + reply);
        video.setStateListener(print);
        video.getVideoInfo(print);
        video.isFullScreen(print);
        video.startFloat();
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        System.out.println("opened " + asked.intent.toUri(0) + " for request " + asked.requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        // 10000 is the request code the float permission request uses in BaVideoTest.
        video.onActivityResult(10000, Activity.RESULT_OK, null);
        video.startFloat();
        video.onPageShow();
        video.onPageHide();
        video.onPageBack();
        video.onPageUnload();
        video.destroy();

        for (String name : new String[]{"WXEntryActivity", "WXPayEntryActivity"}) {
            String type = BuildConfig.APPLICATION_ID + ".wxapi." + name;
            Intent intent = new Intent().setClassName(BuildConfig.APPLICATION_ID, type);
            // Launched with the explicit intent; the line prints whether it finished itself.
            Activity started = Robolectric.buildActivity(Class.forName(type).asSubclass(Activity.class), intent).setup().get();
            System.out.println(name + " started; finished: " + started.isFinishing());
        }
    }
}
