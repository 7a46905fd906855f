/*
 * Drives the module through an Example host started with an sdkAppId, sending text commands made
 * of a method name and optional JSON, and checks the JSON replies that host.last keeps for each
 * method. A second member, bob, is a TRTCCloud built in the test, so he lands in the same
 * in-process room as the module's shared instance when sdkAppId and room match. His listener
 * writes what reaches him into heard. Microphone and overlay permissions are set through
 * Robolectric shadows before the commands that depend on them.
 */
package com.quanovex.uni_tencent_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The voice room and the module's own calls, through Plug as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class PlugTest {

    /**
     * The number matches the sdkAppId bob enters with; rooms are keyed by sdkAppId and room, so a
     * different number would put bob in another room.
     */
    private final Example host = new Example().start(1400000001);
    /**
     * Filled by bob's listener in callback order, as "user audio flag" and "user cmd id text"
     * entries.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Always joins as alice, the name bob's kick message carries.
     */
    private static String join(int roomId, String userSig) {
        return "joinRoom {\"roomid\": " + roomId + ", \"userid\": \"alice\", \"usersig\": \"" + userSig + "\"}";
    }

    /** Bob's phone in the same room. */
    private TRTCCloud bob(int roomId) {
        TRTCCloud bob = new TRTCCloud();
        // The listener is set before enterRoom so bob also hears the audio of members already in
        // the room.
        bob.setListener(new TRTCCloudListener() {
            @Override
            public void onUserAudioAvailable(String userId, boolean available) {
                heard.add(userId + " audio " + available);
            }

            @Override
            public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
                heard.add(userId + " cmd " + cmdID + " " + new String(message));
            }
        });
        bob.enterRoom(new TRTCCloudDef.TRTCParams(1400000001, "bob", "sig", roomId, "", ""), TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        return bob;
    }

    /**
     * last gives null when no reply came, so this throws rather than returning a code.
     */
    private int code(String method) {
        return host.last(method).getIntValue("code");
    }

    @Test
    public void joinRoomReportsMembersTheirAudioAndAKick() throws Exception {
        // Granting first lets joinRoom go straight on; without it the module asks for the
        // microphone, as the next test shows.
        shadowOf(host.host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.run(join(1001, "sig"));
        assertEquals(0, code("joinRoom"));
        TRTCCloud bob = bob(1001);
        // Bob's arrival gives code 101 with the member list, alice included.
        assertEquals(101, code("joinRoom"));
        assertEquals("[\"alice\",\"bob\"]", host.last("joinRoom").getString("list"));
        bob.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        // 103 carries a member's audio availability.
        assertEquals(103, code("joinRoom"));
        assertTrue(host.last("joinRoom").getBooleanValue("available"));
        bob.exitRoom();
        // 102 follows a departure, and the list shrinks to alice.
        assertEquals(102, code("joinRoom"));
        assertEquals("[\"alice\"]", host.last("joinRoom").getString("list"));
        // A new bob sends custom command 2 with alice's id; the module answers 3, so this is the
        // kick.
        bob(1001).sendCustomCmdMsg(2, "alice".getBytes(), true, false);
        assertEquals(3, code("joinRoom"));
    }

    @Test
    public void joinRoomAsksForTheMicrophoneAndGoesOnAfterTheGrant() throws Exception {
        host.run(join(1002, "sig"));
        assertEquals(1006, shadowOf(host.host).getLastRequestedPermission().requestCode);
        // After a refusal the module shows the toast and sends no joinRoom reply.
        host.run("deny");
        assertEquals("需要开启权限麦克风权限-才可以正常使用", ShadowToast.getTextOfLatestToast());
        assertNull(host.last("joinRoom"));
        // Joining again and then granting shows that the join waits for the grant and goes on
        // afterwards.
        host.run(join(1002, "sig"));
        host.run("grant");
        assertEquals(0, code("joinRoom"));
        // Leaving is reported through joinRoom with code 1.
        host.run("exitRoom");
        assertEquals(1, code("joinRoom"));
    }

    @Test
    public void joinRoomIgnoresBadInputAndReportsSdkErrors() throws Exception {
        // With sdkAppId 0 the stub's enterRoom fails through onError, which the module reports as
        // code 2.
        Example noAppId = new Example().start(0);
        shadowOf(noAppId.host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Neither room 9 nor an empty usersig prints anything.
        noAppId.run(join(9, "sig"));
        noAppId.run(join(1003, ""));
        assertTrue(noAppId.printed.isEmpty());
        noAppId.run(join(1003, "sig"));
        assertEquals(2, noAppId.last("joinRoom").getIntValue("code"));
        // removeUser while out of any room gives code 1.
        noAppId.run("removeUser {\"userid\": \"bob\"}");
        assertEquals(1, noAppId.last("removeUser").getIntValue("code"));
    }

    @Test
    public void roomControlsReachTheSdkAndTheOthers() throws Exception {
        shadowOf(host.host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.run(join(1004, "sig"));
        bob(1004);
        // Each mute toggle reaches bob as an audio availability change, after the true he heard on
        // entering.
        host.run("muteLocalAudio {\"mute\": 1}");
        assertEquals(1, code("muteLocalAudio"));
        host.run("muteLocalAudio {\"mute\": 0}");
        assertEquals(0, code("muteLocalAudio"));
        assertEquals("[alice audio true, alice audio false, alice audio true]", heard.toString());
        // The module uses the shared instance, so its public fields show what the module set.
        TRTCCloud sdk = TRTCCloud.sharedInstance(host.host);
        host.run("setAudioRoute {\"route\": 1}");
        assertEquals(1, code("setAudioRoute"));
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, sdk.audioRoute);
        host.run("setAudioRoute {\"route\": 0}");
        assertEquals(0, code("setAudioRoute"));
        // Here mute 0 on one user mutes bob and reports 1, while mute 1 on all reports 0 and
        // leaves all remote audio playing.
        host.run("muteRemoteAudio {\"userid\": \"bob\", \"mute\": 0}");
        assertEquals(1, code("muteRemoteAudio"));
        assertTrue(sdk.remoteAudioMuted.contains("bob"));
        host.run("muteRemoteAudio {\"userid\": \"all\", \"mute\": 1}");
        assertEquals(0, code("muteRemoteAudio"));
        assertFalse(sdk.allRemoteAudioMuted);
        // removeUser sends bob custom command 2 with his own id.
        host.run("removeUser {\"userid\": \"bob\"}");
        assertEquals(0, code("removeUser"));
        assertEquals("alice cmd 2 bob", heard.get(heard.size() - 1));
        // destroy leaves the room, which is reported as joinRoom code 1, as exitRoom is.
        host.run("destroy");
        assertEquals(1, code("joinRoom"));
    }

    @Test
    public void openAppBringsTheEntryActivity() throws Exception {
        host.run("openApp");
        // printed records the activities the host starts.
        assertTrue(host.printed.contains("started io.dcloud.PandoraEntry"));
    }

    @Test
    public void floatPermissionOpensTheOverlaySettingsOfThisPackage() throws Exception {
        host.run("floatPermission");
        assertTrue(host.printed.contains("started android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.quanovex.uni_tencent_call"));
    }

    @Test
    public void checkPermissionAnswersWithBothChecks() throws Exception {
        host.run("checkPermission");
        JSONObject answer = host.last("checkPermission");
        assertEquals(0, answer.getIntValue("code"));
        assertFalse(answer.getBooleanValue("floatPermission"));
        assertTrue(answer.containsKey("backgroundStart"));
        // backgroundStart is only checked for presence; overlay permission flips through
        // ShadowSettings.
        ShadowSettings.setCanDrawOverlays(true);
        host.run("checkPermission");
        assertTrue(host.last("checkPermission").getBooleanValue("floatPermission"));
    }
}
