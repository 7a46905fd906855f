/*
 * Opens each call screen through Plug.openCall via Example, which plays the host app, and checks
 * the screens by the codes in the openCall callbacks and by view texts. The separate TRTCCloud bob
 * enters and leaves the same room, and settle then delivers the screen's remote-user callbacks.
 * The TRTCCloud on the test classpath exposes its last settings as fields, which the tests read
 * back to check how openCall's JSON reaches the SDK.
 */
package com.quanovex.uni_tencent_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The call screens and the floating window, opened through Plug.openCall as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    /**
     * JUnit builds a new test-class instance per test, so each test gets its own host started with
     * the appid 1400000001.
     */
    private final Example host = new Example().start(1400000001);
    /**
     * A separate instance from sharedInstance, so it can act as the other party.
     */
    private final TRTCCloud bob = new TRTCCloud();

    private Activity open(String screen, String json) throws Exception {
        // Granting before openCall skips the permission request; the permission test leaves this
        // out.
        shadowOf(host.host.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.run("openCall " + json);
        return host.activities.get("com.quanovex.uni_tencent_call." + screen).get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void bobEnters(int roomId) throws Exception {
        // The appid and roomId must match the screen's for the join to reach it; settle delivers
        // the resulting callbacks.
        bob.enterRoom(new TRTCCloudDef.TRTCParams(1400000001, "bob", "sig", roomId, "", ""), TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        host.settle();
    }

    private int code() {
        return host.last("openCall").getIntValue("code");
    }

    @Test
    public void oneByOneVideoReportsEnteringTheOtherPartyAndItsLeaving() throws Exception {
        // The JSON gives no texts for the hang-up button, so "取消" and later "挂断" are the texts
        // openCall supplies itself.
        Activity screen = open("TRTCMainActivity_OneByOneVideo", "{\"roomid\": 2001, \"userid\": \"alice\", \"usersig\": \"sig\","
                + " \"type\": \"1\", \"callType\": \"video\", \"username\": \"Bob\", \"wait\": \"等待\", \"prompt\": \"通话\","
                + " \"leftButtonText\": \"语音|视频\"}");
        assertEquals(4, code());
        assertEquals("Bob", text(screen, R.id.name));
        assertEquals("等待", text(screen, R.id.status));
        assertEquals("取消", text(screen, R.id.hang_up));
        // Index 0 of "语音|视频", since the call starts in video.
        assertEquals("语音", text(screen, R.id.left));
        bobEnters(2001);
        assertEquals(5, code());
        assertEquals("挂断", text(screen, R.id.hang_up));
        // The clock reaches 65,500 ms. The status is checked only by prefix because the last tick
        // may fall just before the whole second, while the reported time is truncated to 65 s,
        // that is "01:05".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65500));
        assertTrue(text(screen, R.id.status).startsWith("通话 01:0"));
        bob.exitRoom();
        host.settle();
        assertEquals(6, code());
        assertEquals("01:05", host.last("openCall").getString("time"));
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void oneByOneVoiceHangsUpWithTheCallTime() throws Exception {
        Activity screen = open("TRTCMainActivity_OneByOneVoice", "{\"roomid\": 2002, \"userid\": \"alice\", \"usersig\": \"sig\","
                + " \"type\": \"1\", \"callType\": \"voice\"}");
        // No leftButtonText is given, so this is the label openCall supplies for voice.
        assertEquals("静音", text(screen, R.id.left));
        bobEnters(2002);
        // Three seconds after bob joined, hang-up reports "00:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.run("tap hang_up");
        assertEquals(1, code());
        assertEquals("00:03", host.last("openCall").getString("time"));
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void multiPartyShowsATilePerMember() throws Exception {
        Activity screen = open("TRTCMainActivity", "{\"roomid\": 2003, \"userid\": \"alice\", \"usersig\": \"sig\","
                + " \"type\": \"0\", \"myname\": \"Me\", \"isEnableVideo\": true}");
        ViewGroup tiles = screen.findViewById(R.id.tiles);
        assertEquals("Me", ((TextView) tiles.getChildAt(0).findViewById(R.id.tile_name)).getText());
        assertEquals(TRTCCloud.sharedInstance(screen).localView, tiles.getChildAt(0).findViewById(R.id.tile_video));
        bobEnters(2003);
        assertEquals(5, code());
        assertEquals("bob", host.last("openCall").getJSONObject("info").getString("userId"));
        assertEquals(2, tiles.getChildCount());
        // In a group call a member leaving removes only its tile; the screen stays open until
        // hang-up.
        bob.exitRoom();
        host.settle();
        assertEquals(6, code());
        assertEquals(1, tiles.getChildCount());
        assertFalse(screen.isFinishing());
        host.run("tap hang_up");
        assertEquals(1, code());
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void openCallChecksItsInputAndResumesAfterTheCameraGrant() throws Exception {
        // Without usersig openCall answers 3 and opens no screen.
        host.run("openCall {\"roomid\": 2004, \"userid\": \"alice\"}");
        assertEquals(3, code());
        // No permission was granted beforehand, so openCall asks for it and opens the screen only
        // after the grant. The keys are checked one by one against the SDK fields below, for
        // example setVideoResolutionMode becoming videoResolutionMode 1.
        host.run("openCall {\"roomid\": 2004, \"userid\": \"alice\", \"usersig\": \"sig\", \"type\": \"1\", \"orientation\": 1,"
                + " \"videoFps\": 20, \"videoBitrate\": 900, \"setVideoResolutionMode\": 1, \"setVideoRotation\": 2,"
                + " \"setVideoEncoderRotation\": 3, \"minImageMode\": 1, \"maxImageMode\": 1, \"buttons\": {\"mic\": 1},"
                + " \"setBeautyStyle\": {\"beautyStyle\": 0, \"beautyLevel\": 5, \"whitenessLevel\": 6, \"ruddinessLevel\": 7}}");
        assertEquals(1005, shadowOf(host.host).getLastRequestedPermission().requestCode);
        host.run("grant");
        Activity screen = host.activities.get("com.quanovex.uni_tencent_call.TRTCMainActivity_OneByOneVideo").get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        assertEquals(0, screen.findViewById(R.id.mic).getVisibility());
        TRTCCloud sdk = TRTCCloud.sharedInstance(screen);
        assertEquals(20, sdk.encParam.videoFps);
        assertEquals(900, sdk.encParam.videoBitrate);
        assertEquals(1, sdk.encParam.videoResolutionMode);
        assertEquals(2, sdk.localViewRotation);
        assertEquals(3, sdk.videoEncoderRotation);
        assertEquals(1, sdk.localViewFillMode);
        // Style 0 with levels 5, 6, 7, because the screen turns beauty on at start.
        assertEquals("[0, 5, 6, 7]", Arrays.toString(sdk.beautyStyle));
        bobEnters(2004);
        assertEquals(1, (int) sdk.remoteViewFillModes.get("bob"));
        host.run("close");
        // A host without the appid meta-data gets 2 and opens no screen.
        Example noAppId = new Example().start(null);
        noAppId.run("openCall {\"roomid\": 2004, \"userid\": \"alice\", \"usersig\": \"sig\"}");
        assertEquals(2, noAppId.last("openCall").getIntValue("code"));
    }

    @Test
    public void closeEndsTheOpenScreen() throws Exception {
        Activity screen = open("TRTCMainActivity_OneByOneVoice", "{\"roomid\": 2005, \"userid\": \"alice\", \"usersig\": \"sig\","
                + " \"type\": \"1\", \"callType\": \"voice\"}");
        host.run("close");
        JSONObject closed = host.last("openCall");
        assertEquals(1, closed.getIntValue("code"));
        assertEquals("当前视频通话,被挂断", closed.getString("msg"));
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void floatingWindowWarnsWithoutOverlayAndEndsWithTheModule() throws Exception {
        Activity screen = open("TRTCMainActivity_OneByOneVideo", "{\"roomid\": 2006, \"userid\": \"alice\", \"usersig\": \"sig\","
                + " \"type\": \"1\", \"buttons\": {\"float\": 1}}");
        host.run("tap float_button");
        assertTrue(FloatingService.isStart);
        host.run("pause");
        // The host pausing while the window could not be shown gives -1.
        assertEquals(-1, code());
        host.run("destroy");
        assertFalse(FloatingService.isStart);
        assertTrue(screen.isDestroyed());
        assertTrue(host.printed.contains("stopped com.quanovex.uni_tencent_call.FloatingService"));
    }

    @Test
    public void tappingTheFloatingWindowBringsTheScreenBack() throws Exception {
        // Allowing overlays lets the service add its window, which is then the last view of the
        // window manager.
        ShadowSettings.setCanDrawOverlays(true);
        Activity screen = open("TRTCMainActivity_OneByOneVideo", "{\"roomid\": 2007, \"userid\": \"alice\", \"usersig\": \"sig\","
                + " \"type\": \"1\", \"isShowBackIcon\": 1, \"isshowFloat\": 1}");
        host.run("tap back");
        assertTrue(FloatingService.isStart);
        // Clearing what was printed makes the "started" check below refer only to the tap on the
        // window.
        host.printed.clear();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getSystemService(Activity.WINDOW_SERVICE))).getViews();
        windows.get(windows.size() - 1).performClick();
        host.settle();
        assertTrue(host.printed.contains("started com.quanovex.uni_tencent_call.TRTCMainActivity_OneByOneVideo"));
        assertFalse(FloatingService.isStart);
        // Ends the call so no screen stays open after the test.
        host.run("close");
    }
}
