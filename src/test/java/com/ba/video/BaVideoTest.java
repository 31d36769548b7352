/*
 * Robolectric tests drive BaVideo the way the uni-app runtime would: open builds a page Activity,
 * creates the component view, makes it the content and feeds the data prop, then tests reach the
 * shared player through VideoViewManager under "pip" and read callback replies from a list.
 * ShadowMediaPlayer serves registered sources with a set duration, and posted work runs only when
 * idle drains the main looper. tearDown closes the static licence mock and clears the PIPManager
 * singleton, so the next getInstance builds a new manager and player.
 */
package com.ba.video;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ba.video.util.PCU;
import com.ba.video.util.PIPManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import uni.net.qianjin.BuildConfig;
import xyz.doikki.videocontroller.R;
import xyz.doikki.videoplayer.player.AbstractPlayer;
import xyz.doikki.videoplayer.player.AndroidMediaPlayer;
import xyz.doikki.videoplayer.player.PlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.player.VideoViewManager;
import xyz.doikki.videoplayer.render.RenderViewFactory;
import xyz.doikki.videoplayer.render.TextureRenderView;

@RunWith(RobolectricTestRunner.class)
public class BaVideoTest {
    /**
     * fastjson's parseObject accepts this relaxed form, with an unquoted key and single quotes.
     */
    static final String URL = "http://localhost/a.mp4", DATA = "{url:'" + URL + "'}";
    final List<JSONObject> replies = new ArrayList<>();
    /**
     * Each callback payload is appended in order; reply() reads the newest.
     */
    final UniJSCallback callback = data -> replies.add((JSONObject) data);
    /**
     * Opened at most once per test and closed in tearDown, since a static mock stays active on its
     * thread until closed.
     */
    MockedStatic<PCU> licence;
    Activity page;
    ViewGroup view;

    @After
    public void tearDown() throws Exception {
        if (licence != null) {
            licence.close();
        }
        Field instance = PIPManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the object argument is null.
        instance.set(null, null);
    }

    /** Opens a page with the component as the runtime does; a licensed test passes the check here. */
    BaVideo open(boolean licensed, String json) {
        // A second mockStatic of the same class on one thread would throw, so a page reopened in
        // the same test reuses the first mock.
        if (licensed && licence == null) {
            licence = Mockito.mockStatic(PCU.class);
            licence.when(() -> PCU.abc(any())).thenReturn(true);
        }
        JSONObject data = JSONObject.parseObject(json);
        // MediaInfo(10000, 0) gives a 10000 ms duration and no preparation delay; the shadow
        // rejects sources it has no info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(data.getString("url")),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        // setupActivity runs create, start and resume, so the page is live before the view is
        // built.
        page = Robolectric.setupActivity(Activity.class);
        // UniComponent's constructor uses only the instance, so parent and component data can be
        // null.
        BaVideo video = new BaVideo(new UniSDKInstance(page), null, null);
        view = video.createView();
        page.setContentView(view);
        video.setVideoData(data);
        return video;
    }

    BaVideo play() {
        BaVideo video = open(true, DATA);
        // Started directly on the player; idle then lets the zero-delay preparation finish so it
        // plays.
        player().start();
        idle();
        return video;
    }

    static VideoView player() {
        return VideoViewManager.instance().get("pip");
    }

    static void idle() {
        // In Robolectric's paused looper mode, posted messages run only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONObject reply() {
        return replies.get(replies.size() - 1);
    }

    JSONObject data() {
        // Success replies carry ok true and msg success around a data object.
        assertEquals(true, reply().get("ok"));
        assertEquals("success", reply().get("msg"));
        return reply().getJSONObject("data");
    }

    void assertFailed(String msg) {
        assertEquals(false, reply().get("ok"));
        assertEquals(msg, reply().get("msg"));
        // Failure replies have no data key at all.
        assertFalse(reply().containsKey("data"));
    }

    String title() {
        return ((TextView) view.findViewById(R.id.title)).getText().toString();
    }

    static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(msg));
    }

    @Test
    public void licenceCheckRefusesAndLeavesNoPlayer() {
        BaVideo video = open(false, DATA);
        // Without the licence, setting a source puts no player into the page view.
        video.setUrl(URL);
        assertEquals(0, view.getChildCount());
        video.setStateListener(callback);
        assertFailed("error: videoView is null");
        video.isFullScreen(callback);
        assertFailed("isFullScreen error");
        video.getVideoInfo(callback);
        assertFailed("getVideoSize error");
        // Neither this nor a null callback adds a reply, so the count stays at the three failures
        // above.
        video.setScreenShot(callback);
        video.isFullScreen(null);
        assertEquals(3, replies.size());
    }

    @Test
    public void dataPropShowsSharedPlayerWaitingForStart() {
        BaVideo video = open(true, "{url:'" + URL + "', title:'T'}");
        assertSame(player(), view.getChildAt(0));
        assertEquals("T", title());
        // Replacing the data keeps the same shared player in the view.
        video.setVideoData(JSONObject.parseObject(DATA));
        assertSame(player(), view.getChildAt(0));
        idle();
        assertEquals(VideoView.STATE_IDLE, player().getCurrentPlayState());
        player().start();
        idle();
        assertTrue(player().isPlaying());
        // Duration comes from the MediaInfo registered in open.
        assertEquals(10000, player().getDuration());
    }

    @Test
    public void absentTitleDefaultsToEmpty() {
        open(true, DATA);
        assertEquals("", title());
    }

    @Test
    public void stateListenerReportsEachChange() {
        BaVideo video = open(true, DATA);
        video.setStateListener(callback);
        player().start();
        idle();
        assertEquals("onPlayStateChanged", data().get("action"));
        assertEquals(VideoView.STATE_PLAYING, data().get("playState"));
        // The player-state reply needs no idle: it arrives during startFullScreen.
        video.startFullScreen();
        assertEquals("onPlayerStateChanged", data().get("action"));
        assertEquals(VideoView.PLAYER_FULL_SCREEN, data().get("playerState"));
    }

    @Test
    public void setUrlPlaysNewSourceAndReplayRestarts() {
        BaVideo video = play();
        String url2 = "http://localhost/b.mp4";
        // The second source must be registered before setUrl hands it to the player; its 20000 ms
        // duration tells the sources apart.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url2), new ShadowMediaPlayer.MediaInfo(20000, 0));
        video.setUrl(url2);
        idle();
        assertEquals(20000, player().getDuration());
        video.setSeekTo(5000);
        idle();
        assertEquals(5000, player().getCurrentPosition(), 100);
        video.replay();
        idle();
        assertEquals(0, player().getCurrentPosition(), 100);
        assertTrue(player().isPlaying());
    }

    @Test
    public void playbackSettingsReachThePlayer() {
        BaVideo video = open(true, DATA);
        AbstractPlayer[] device = new AbstractPlayer[1];
        // Installed before start so the first player the view creates is the spy; the array lets
        // the anonymous class hand it out.
        player().setPlayerFactory(new PlayerFactory<AbstractPlayer>() {
            @Override
            public AbstractPlayer createPlayer(Context context) {
                return device[0] = Mockito.spy(new AndroidMediaPlayer(context));
            }
        });
        player().start();
        idle();
        video.setLooping(true);
        video.setSpeed(1.5f);
        video.setMute(true);
        video.setVolume(0.25f);
        video.setVolume(0.5f, 0.75f);
        video.setReversal(true);
        Mockito.verify(device[0]).setLooping(true);
        Mockito.verify(device[0]).setSpeed(1.5f);
        // The one-argument volume reaches the device as equal left and right values.
        Mockito.verify(device[0]).setVolume(0.25f, 0.25f);
        Mockito.verify(device[0]).setVolume(0.5f, 0.75f);
        assertTrue(player().isMute());
        // Reversal is read as scaleX -1 on the view two levels inside the player.
        assertEquals(-1f, ((ViewGroup) player().getChildAt(0)).getChildAt(0).getScaleX(), 0);
    }

    @Test
    public void fullScreenEntersAndLeaves() {
        BaVideo video = open(true, DATA);
        video.startFullScreen();
        video.isFullScreen(callback);
        assertEquals(true, data().get("isFullScreen"));
        video.stopFullScreen();
        video.isFullScreen(callback);
        assertEquals(false, data().get("isFullScreen"));
    }

    @Test
    public void tinyScreenEntersAndLeaves() {
        BaVideo video = open(true, DATA);
        video.startTinyScreen();
        video.isTinyScreen(callback);
        assertEquals(true, data().get("isTinyScreen"));
        video.stopTinyScreen();
        video.isTinyScreen(callback);
        assertEquals(false, data().get("isTinyScreen"));
    }

    @Test
    public void scaleTypesMapWithFourAndFiveSwapped() throws Exception {
        BaVideo video = open(true, DATA);
        // The scale type sits in a private field of VideoView's superclass, read by reflection.
        Field type = VideoView.class.getSuperclass().getDeclaredField("mCurrentScreenScaleType");
        type.setAccessible(true);
        // Indexed by value minus one: 1 to 3 give 0 to 2, 4 gives 4, 5 gives 3, 6 gives 5.
        int[] expected = {0, 1, 2, 4, 3, 5};
        for (int value = 1; value <= 6; value++) {
            video.setScaleType(value);
            assertEquals(expected[value - 1], type.get(player()));
        }
        video.setScaleType(7);
        video.setScaleType(0);
        // Values 7 and 0 are ignored, so the type set by 6 remains.
        assertEquals(5, type.get(player()));
    }

    @Test
    public void seekNowAndPositionAppliedAtStart() {
        BaVideo video = open(true, DATA);
        // Set before start, the position is applied when playback starts; setSeekTo below seeks at
        // once.
        video.setPosition(4000);
        player().start();
        idle();
        assertEquals(4000, player().getCurrentPosition(), 100);
        video.setSeekTo(7000);
        idle();
        assertEquals(7000, player().getCurrentPosition(), 100);
    }

    @Test
    public void videoInfoIsOneSnapshot() {
        BaVideo video = play();
        video.setSeekTo(3000);
        idle();
        video.getVideoInfo(callback);
        JSONObject info = data();
        // The snapshot has exactly 12 keys; duration, position and isPlaying are spot-checked.
        assertEquals(12, info.size());
        assertEquals(10000, info.getLongValue("duration"));
        assertEquals(3000, info.getLongValue("position"), 100);
        assertEquals(true, info.get("isPlaying"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenShotIsOneLineJpegDataUri() {
        BaVideo video = open(true, DATA);
        video.setScreenShot(callback);
        // Before the player starts, the screenshot request fails.
        assertFailed("ScreenShot error");
        // A render view whose screenshot is a blank 320 by 180 bitmap, so capture works without
        // real frames.
        player().setRenderViewFactory(new RenderViewFactory() {
            @Override
            public TextureRenderView createRenderView(Context context) {
                return new TextureRenderView(context) {
                    @Override
                    public Bitmap doScreenShot() {
                        return Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
                    }
                };
            }
        });
        player().start();
        video.setScreenShot(callback);
        String uri = data().getString("base64");
        assertTrue(uri.startsWith("data:image/jpeg;base64,"));
        assertFalse(uri.contains("\n"));
        // 23 is the length of the prefix data:image/jpeg;base64, before the payload.
        byte[] jpeg = Base64.decode(uri.substring(23), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        // A JPEG starts with the FF D8 start-of-image marker.
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void floatWindowTakesPlayerAndNextPageTakesItBack() {
        // Overlay permission is granted first, so startFloat goes straight to the window.
        ShadowSettings.setCanDrawOverlays(true);
        BaVideo video = play();
        video.startFloat();
        idle();
        assertTrue(PIPManager.getInstance(page).isStartFloatWindow());
        assertTrue(player().isAttachedToWindow());
        assertNotSame(view, player().getParent());
        // Floating also fires onBack to the page, which UniComponent.fireEvent logs.
        assertTrue(logged("UniComponent", "fireEvent onBack"));
        video.onPageHide();
        video.onPageUnload();
        video.destroy();
        // Hide, unload and destroy of the old page leave the floating player playing, as
        // PIPManager's pause and reset return early while it floats.
        assertTrue(player().isPlaying());

        // A new page takes the player back out of the window into its view, still playing, with
        // the play button selected.
        open(true, "{url:'http://localhost/other.mp4'}");
        assertFalse(PIPManager.getInstance(page).isStartFloatWindow());
        assertSame(player(), view.getChildAt(0));
        assertTrue(player().isPlaying());
        assertEquals(10000, player().getDuration());
        assertTrue(view.findViewById(R.id.iv_play).isSelected());
    }

    @Test
    public void floatWithoutPermissionAsksAndStartsOnlyIfGranted() {
        BaVideo video = play();
        video.startFloat();
        // Without permission, startFloat opens the overlay settings screen for this package, for
        // result.
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, asked.intent.getDataString());
        assertEquals(10000, asked.requestCode);
        // The result is matched by request code 10000; with permission still missing, nothing
        // floats.
        video.onActivityResult(10000, Activity.RESULT_CANCELED, null);
        assertFalse(PIPManager.getInstance(page).isStartFloatWindow());
        assertFalse(logged("UniComponent", "fireEvent onBack"));
        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted, the same request code starts the float and fires onBack.
        video.onActivityResult(10000, Activity.RESULT_OK, null);
        assertTrue(PIPManager.getInstance(page).isStartFloatWindow());
        assertTrue(logged("UniComponent", "fireEvent onBack"));
    }

    @Test
    public void pageLifecycleDrivesSharedPlayer() {
        BaVideo video = play();
        video.onPageHide();
        assertEquals(VideoView.STATE_PAUSED, player().getCurrentPlayState());
        video.onPageShow();
        assertTrue(player().isPlaying());
        video.startFullScreen();
        // Back leaves full screen and stops playback in one step.
        video.onPageBack();
        assertFalse(player().isPlaying());
        assertFalse(player().isFullScreen());
        video.onPageReady();
        assertTrue(logged(BaVideo.TAG, "onPageReady"));
        video.onPageUnload();
        // Unload detaches the player and returns it to idle.
        assertNull(player().getParent());
        assertEquals(VideoView.STATE_IDLE, player().getCurrentPlayState());

        // A second page in the same test reuses the open licence mock.
        video = play();
        video.destroy();
        assertNull(player().getParent());
        assertEquals(VideoView.STATE_IDLE, player().getCurrentPlayState());
    }

    @Test
    public void weChatCallbacksResolveStartAndFinish() throws Exception {
        for (String name : new String[]{"WXEntryActivity", "WXPayEntryActivity"}) {
            // The two WeChat callback activities sit in the wxapi subpackage of the application
            // id.
            String type = BuildConfig.APPLICATION_ID + ".wxapi." + name;
            Intent intent = new Intent().setClassName(BuildConfig.APPLICATION_ID, type);
            // Built with the explicit intent; AbsWXCallbackActivity finishes in onCreate.
            Activity wx = Robolectric.buildActivity(Class.forName(type).asSubclass(Activity.class), intent).setup().get();
            // A non-null resolve shows the manifest declares the activity.
            assertNotNull(wx.getPackageManager().resolveActivity(intent, 0));
            assertTrue(wx.isFinishing());
        }
    }
}
