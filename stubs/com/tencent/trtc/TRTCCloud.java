// Stand-in for the audio/video SDK's TRTCCloud, whose real package holds only native libraries and
// talks to the vendor's cloud. A small working replacement: rooms live in this process, keyed by
// sdkAppId and room; membership, audio availability and custom messages reach the other members'
// listeners at once. Camera, rendering and speaker are a device here: kept as plain state.
package com.tencent.trtc;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class TRTCCloud {
    private static final Map<String, List<TRTCCloud>> rooms = new HashMap<>();
    private static TRTCCloud instance;

    private TRTCCloudListener listener;
    private String room;
    private String userId;
    private int seq;

    public boolean localAudio;
    public boolean localAudioMuted;
    public int audioRoute;
    public boolean allRemoteAudioMuted;
    public final Set<String> remoteAudioMuted = new HashSet<>();
    public TXCloudVideoView localView;
    public boolean frontCamera;
    public boolean localVideoMuted;
    public final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    public TRTCCloudDef.TRTCVideoEncParam encParam;
    public int localViewRotation;
    public int videoEncoderRotation;
    public int localViewFillMode;
    public final Map<String, Integer> remoteViewFillModes = new HashMap<>();
    public int[] beautyStyle;

    /**
     * Ignores context; the SDK's sharedInstance uses it.
     */
    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) {
            instance = new TRTCCloud();
        }
        return instance;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        String error = params.sdkAppId == 0 ? "sdkAppId" : TextUtils.isEmpty(params.userId) ? "userId"
                : TextUtils.isEmpty(params.userSig) ? "userSig"
                : params.roomId == 0 && TextUtils.isEmpty(params.strRoomId) ? "roomId" : null;
        if (error != null) {
            if (listener != null) {
                listener.onError(-3316, error + " is missing", null);
            }
            return;
        }
        if (room != null) {
            leave();
        }
        room = params.sdkAppId + "/" + (params.roomId != 0 ? params.roomId : "s" + params.strRoomId);
        userId = params.userId;
        List<TRTCCloud> members = rooms.computeIfAbsent(room, key -> new ArrayList<>());
        members.add(this);
        // Reports 0; the SDK's onEnterRoom gives the time taken in milliseconds when positive and
        // an error code when negative.
        tell(l -> l.onEnterRoom(0));
        for (TRTCCloud other : others()) {
            other.tell(l -> l.onRemoteUserEnterRoom(userId));
            tell(l -> l.onRemoteUserEnterRoom(other.userId));
            if (other.localAudio) {
                tell(l -> l.onUserAudioAvailable(other.userId, true));
            }
        }
        if (localAudio) {
            tellOthers(l -> l.onUserAudioAvailable(userId, true));
        }
    }

    public void exitRoom() {
        if (room != null) {
            leave();
            tell(l -> l.onExitRoom(0));
        }
    }

    private void leave() {
        List<TRTCCloud> others = others();
        rooms.get(room).remove(this);
        room = null;
        for (TRTCCloud other : others) {
            other.tell(l -> l.onRemoteUserLeaveRoom(userId, 0));
        }
    }

    /**
     * Ignores quality, which the SDK applies to the captured audio.
     */
    public void startLocalAudio(int quality) {
        localAudio = true;
        tellOthers(l -> l.onUserAudioAvailable(userId, true));
    }

    public void stopLocalAudio() {
        localAudio = false;
        tellOthers(l -> l.onUserAudioAvailable(userId, false));
    }

    public void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
    }

    public void setAudioRoute(int route) {
        audioRoute = route;
    }

    public void muteAllRemoteAudio(boolean mute) {
        allRemoteAudioMuted = mute;
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        if (mute) {
            remoteAudioMuted.add(userId);
        } else {
            remoteAudioMuted.remove(userId);
        }
    }

    /** Hands the bytes to every other member's listener; false when not in a room. */
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        if (room == null) {
            return false;
        }
        int sent = ++seq;
        tellOthers(l -> l.onRecvCustomCmdMsg(userId, cmdID, sent, data));
        return true;
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        this.frontCamera = frontCamera;
        localView = view;
    }

    public void stopLocalPreview() {
        localView = null;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void muteLocalVideo(boolean mute) {
        localVideoMuted = mute;
    }

    public void startRemoteView(String userId, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId) {
        remoteViews.remove(userId);
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        encParam = param;
    }

    public void setLocalViewRotation(int rotation) {
        localViewRotation = rotation;
    }

    public void setVideoEncoderRotation(int rotation) {
        videoEncoderRotation = rotation;
    }

    public void setLocalViewFillMode(int mode) {
        localViewFillMode = mode;
    }

    public void setRemoteViewFillMode(String userId, int mode) {
        remoteViewFillModes.put(userId, mode);
    }

    public void setBeautyStyle(int style, int beautyLevel, int whitenessLevel, int ruddinessLevel) {
        beautyStyle = new int[]{style, beautyLevel, whitenessLevel, ruddinessLevel};
    }

    private List<TRTCCloud> others() {
        List<TRTCCloud> others = new ArrayList<>(room == null ? new ArrayList<>() : rooms.get(room));
        others.remove(this);
        return others;
    }

    /** Calls the listener of every other member still in the room; one may leave from inside its callback. */
    private void tellOthers(Consumer<TRTCCloudListener> event) {
        for (TRTCCloud other : others()) {
            if (other.room != null && other.room.equals(room)) {
                other.tell(event);
            }
        }
    }

    private void tell(Consumer<TRTCCloudListener> event) {
        if (listener != null) {
            event.accept(listener);
        }
    }
}
