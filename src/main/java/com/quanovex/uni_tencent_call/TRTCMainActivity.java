/*
 * Reads every call setting from the launching intent, wires the optional buttons, configures the
 * shared TRTCCloud instance and enters the room last, so the listener and views are ready before
 * callbacks arrive. The listener drives the screen: onEnterRoom reports 2, the first remote
 * arrival starts the timer and stops ringing, arrivals and departures report 4 and 3, and a
 * departure ends a one-to-one call. Subclasses override only initScreen and remoteView. endCall
 * exits the room and finishes, and onDestroy releases ringing, timer, receiver and any floating
 * window.
 */
package com.quanovex.uni_tencent_call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.io.InputStream;
import java.net.URL;

/**
 * The multi-party call screen, and the base of the one-to-one screens. It enters the room with the
 * settings that Plug.onJoinRoom puts into the intent, rings on the caller's side while nobody else
 * is there, then shows the call time, and reports to JS through Plug.setRteurn / setAllRteurn.
 */
public class TRTCMainActivity extends Activity {

    protected TRTCCloud trtcCloud;
    /**
     * Parsed button texts; cancelText, hangUpText, leftButtonText and rightButtonText are read
     * from it.
     */
    protected JSONObject btuText;
    protected TXCloudVideoView bigView;
    protected TXCloudVideoView smallView;
    protected Button leftButton;
    protected Button rightButton;
    private Button hangUpButton;
    private TextView statusView;
    private ViewGroup tiles;
    private JSONObject beautyStyle;
    /**
     * Evaluated at construction, when getClass already returns the subclass. It is true only for
     * this exact class and picks setAllRteurn with user info over setRteurn with a time string.
     */
    private final boolean group = getClass() == TRTCMainActivity.class;
    private long startTime; // 0 while nobody else is in the room
    /**
     * Both are null whenever nothing is ringing; stopRinging nulls them again, so calling it twice
     * is harmless.
     */
    private MediaPlayer player;
    private Vibrator vibrator;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every second until onDestroy removes it; the "prompt" extra is put before the
     * time.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            statusView.setText(getIntent().getStringExtra("prompt") + " " + callTime(startTime));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Registered with the app-wide registerReceiver for the "trtc_close" action; an intent with
     * any other "state" is ignored.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("close".equals(intent.getStringExtra("state"))) {
                Plug.setRteurn(8, "");
                endCall();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only the value 1 gives landscape; a missing or other value gives portrait.
        setRequestedOrientation(intent.getIntExtra("isorientation", 0) == 1
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.trtc_main);
        btuText = JSONObject.parseObject(intent.getStringExtra("btuText"));
        beautyStyle = JSONObject.parseObject(intent.getStringExtra("setBeautyStyle"));
        bigView = findViewById(R.id.big_view);
        smallView = findViewById(R.id.small_view);
        leftButton = findViewById(R.id.left);
        rightButton = findViewById(R.id.right);
        hangUpButton = findViewById(R.id.hang_up);
        statusView = findViewById(R.id.status);
        tiles = findViewById(R.id.tiles);
        ((TextView) findViewById(R.id.name)).setText(intent.getStringExtra("username"));
        loadAvatar((ImageView) findViewById(R.id.avatar), intent.getStringExtra("avatar"));
        statusView.setText(intent.getStringExtra("wait"));
        hangUpButton.setText(btuText.getString("cancelText"));
        // A one-to-one screen hands back the elapsed time, which is "00:00" if nobody ever joined;
        // the group screen sends no time.
        hangUpButton.setOnClickListener(v -> {
            if (group) {
                Plug.setAllRteurn(1, null);
            } else {
                Plug.setRteurn(1, callTime(startTime));
            }
            endCall();
        });
        if (intent.getIntExtra("isShowBackIcon", 0) == 1) {
            // isshowFloat decides whether leaving by the back button also opens the floating
            // window.
            showButton(R.id.back, v -> leave(intent.getIntExtra("isshowFloat", 0) == 1));
        }
        JSONObject buttons = JSONObject.parseObject(intent.getStringExtra("buttons"));
        if (buttons.getIntValue("float") == 1) {
            showButton(R.id.float_button, v -> leave(true));
        }
        if (buttons.getIntValue("beauty") == 1) {
            // The button's activated state holds whether beauty is on, and setBeauty updates it.
            showButton(R.id.beauty, v -> setBeauty(!v.isActivated()));
        }
        if (buttons.getIntValue("videoEnable") == 1) {
            showButton(R.id.video, v -> {
                // Activated means muted: the state is flipped first, then passed to the SDK.
                v.setActivated(!v.isActivated());
                trtcCloud.muteLocalVideo(v.isActivated());
            });
        }
        if (buttons.getIntValue("mic") == 1) {
            showButton(R.id.mic, v -> {
                v.setActivated(!v.isActivated());
                trtcCloud.muteLocalAudio(v.isActivated());
            });
        }
        if (buttons.getIntValue("camera") == 1) {
            showButton(R.id.camera, v -> trtcCloud.switchCamera());
        }

        // The instance is shared, so this listener replaces any earlier one; it must be set before
        // enterRoom so no callback is missed.
        trtcCloud = TRTCCloud.sharedInstance(this);
        trtcCloud.setListener(new TRTCCloudListener() {
            @Override
            public void onEnterRoom(long result) {
                if (group) {
                    // The local member's tile is added first, so it is always the first child of
                    // tiles.
                    View tile = addTile(intent.getStringExtra("userId"), intent.getStringExtra("myname"));
                    loadAvatar((ImageView) tile.findViewById(R.id.tile_avatar), intent.getStringExtra("myavatar"));
                    if (intent.getBooleanExtra("isEnableVideo", false)) {
                        trtcCloud.startLocalPreview(true, (TXCloudVideoView) tile.findViewById(R.id.tile_video));
                    }
                    Plug.setAllRteurn(2, null);
                } else {
                    Plug.setRteurn(2, "");
                }
            }

            @Override
            public void onRemoteUserEnterRoom(String userId) {
                // Only the first remote arrival starts the clock; elapsedRealtime counts from boot
                // and is unaffected by wall-clock changes.
                if (startTime == 0) {
                    startTime = SystemClock.elapsedRealtime();
                    stopRinging();
                    hangUpButton.setText(btuText.getString("hangUpText"));
                    handler.post(tick);
                }
                // The group screen gets a new tile, the video screen gets the big view, and the
                // voice screen gets null, so no remote video starts.
                TXCloudVideoView view = remoteView(userId);
                if (view != null) {
                    trtcCloud.startRemoteView(userId, view);
                    trtcCloud.setRemoteViewFillMode(userId, intent.getIntExtra("maxImageMode", 0));
                }
                if (group) {
                    Plug.setAllRteurn(4, userInfo(userId));
                } else {
                    Plug.setRteurn(4, "");
                }
            }

            @Override
            public void onRemoteUserLeaveRoom(String userId, int reason) {
                trtcCloud.stopRemoteView(userId);
                if (group) {
                    // Finds the tile by the userId tag that addTile set.
                    tiles.removeView(tiles.findViewWithTag(userId));
                    Plug.setAllRteurn(3, userInfo(userId));
                } else {
                    // In a one-to-one call the other party leaving ends the call and reports how
                    // long it lasted.
                    Plug.setRteurn(3, callTime(startTime));
                    endCall();
                }
            }
        });
        // Missing extras fall back to 15 fps, bitrate 600 and resolution mode 0.
        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        encParam.videoFps = intent.getIntExtra("videoFps", 15);
        encParam.videoBitrate = intent.getIntExtra("videoBitrate", 600);
        encParam.videoResolutionMode = intent.getIntExtra("videoResolutionMode", 0);
        trtcCloud.setVideoEncoderParam(encParam);
        trtcCloud.setLocalViewRotation(intent.getIntExtra("setVideoRotation", 0));
        trtcCloud.setVideoEncoderRotation(intent.getIntExtra("videoEncoderRotation", 0));
        trtcCloud.setLocalViewFillMode(intent.getIntExtra("minImageMode", 0));
        // Beauty starts on, using the levels from setBeautyStyle.
        setBeauty(true);
        // Registered before entering the room so that close works from the start; onDestroy
        // unregisters it.
        registerReceiver(closeReceiver, new IntentFilter("trtc_close"));
        // isCall marks the calling side, which rings until someone else enters.
        if (intent.getBooleanExtra("isCall", false)) {
            ring(intent);
        }
        // Runs before audio starts and the room is entered, so subclass preview and audio route
        // are set first.
        initScreen();
        trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        String strRoomId = intent.getStringExtra("strRoomId");
        int sdkAppId = intent.getIntExtra("sdkAppId", 0);
        String userId = intent.getStringExtra("userId");
        String userSig = intent.getStringExtra("userSig");
        String privateMapKey = intent.getStringExtra("privateMapKey");
        // An empty or missing strRoomId selects the numeric roomId (default 0); otherwise the
        // string room id is used.
        trtcCloud.enterRoom(TextUtils.isEmpty(strRoomId)
                ? new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, intent.getIntExtra("roomId", 0), privateMapKey, "")
                : new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, strRoomId, privateMapKey, ""),
                TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
    }

    /** What the one-to-one screens set up before entering the room. */
    protected void initScreen() {
    }

    /** Where a remote member's video shows: here a new tile; null for no video. */
    protected TXCloudVideoView remoteView(String userId) {
        // No display name is known for a remote member, so the tile label is the userId.
        return addTile(userId, userId).findViewById(R.id.tile_video);
    }

    /** Labels of "a|b" button texts: index 0 is a, 1 is b; a text without "|" has one label. */
    protected String label(String key, int index) {
        // Example: "语音|视频" at index 1 gives "视频". A single label at index 1 gives min(1, 0) = 0,
        // that label itself.
        String[] labels = btuText.getString(key).split("\\|");
        return labels[Math.min(index, labels.length - 1)];
    }

    protected void setSpeaker(boolean on) {
        // The right button's activated state mirrors whether the loudspeaker is on, and the
        // subclasses toggle from it.
        rightButton.setActivated(on);
        trtcCloud.setAudioRoute(on ? TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER : TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
    }

    private View addTile(String userId, String name) {
        // Inflating without attaching and then calling addView takes layout params from tiles
        // while returning the tile, not the parent.
        View tile = getLayoutInflater().inflate(R.layout.trtc_tile, tiles, false);
        tile.setTag(userId);
        ((TextView) tile.findViewById(R.id.tile_name)).setText(name);
        tiles.addView(tile);
        return tile;
    }

    private static JSONObject userInfo(String userId) {
        JSONObject info = new JSONObject();
        info.put("userId", userId);
        return info;
    }

    private void showButton(int id, View.OnClickListener listener) {
        View button = findViewById(id);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
    }

    private void setBeauty(boolean on) {
        findViewById(R.id.beauty).setActivated(on);
        // Off keeps the style but passes 0 for all three levels.
        trtcCloud.setBeautyStyle(beautyStyle.getIntValue("beautyStyle"), on ? beautyStyle.getIntValue("beautyLevel") : 0,
                on ? beautyStyle.getIntValue("whitenessLevel") : 0, on ? beautyStyle.getIntValue("ruddinessLevel") : 0);
    }

    /** Leaves the screen while the call goes on, into the floating window when asked. */
    private void leave(boolean floating) {
        if (floating) {
            // Passing startTime lets the floating timer continue from the same origin, or show
            // 00:00 if the call is not yet connected.
            startService(new Intent(this, FloatingService.class).putExtra("screen", getClass().getName())
                    .putExtra("startTime", startTime));
        }
        // true moves the whole task back even when this activity is not its root.
        moveTaskToBack(true);
    }

    /** Loops the ring tone and vibrates on the caller's side until the other party enters. */
    private void ring(Intent intent) {
        String audioPath = intent.getStringExtra("AudioPath");
        // Sound plays only with enableAudio and a non-empty path; if the player fails to start,
        // the error is printed and the call proceeds silently.
        if (intent.getBooleanExtra("enableAudio", false) && !TextUtils.isEmpty(audioPath)) {
            player = new MediaPlayer();
            try {
                player.setDataSource(audioPath);
                player.setLooping(true);
                player.prepare();
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (intent.getBooleanExtra("enableVibrator", false)) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Pattern: wait 0 ms, vibrate 1000 ms, pause 1000 ms; repeat index 0 loops it until
            // cancel.
            vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
        }
    }

    private void stopRinging() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /** Shows the picture at url once it loads; the placeholder stays when it does not. */
    private void loadAvatar(ImageView view, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Network reads are not allowed on the main thread, so the download runs on its own thread
        // and only setImageBitmap goes back to the UI thread.
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    runOnUiThread(() -> view.setImageBitmap(bitmap));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void endCall() {
        // Only exits and finishes; timer, ringing and receiver cleanup happen in onDestroy.
        trtcCloud.exitRoom();
        finish();
    }

    /** mm:ss since startTime, 00:00 before the call is connected. */
    static String callTime(long startTime) {
        // Integer division truncates: 65,500 ms gives 65 s, which is "01:05". Minutes do not wrap,
        // so 3,700 s gives "61:40".
        long seconds = startTime == 0 ? 0 : (SystemClock.elapsedRealtime() - startTime) / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen by any route removes the floating window.
        stopService(new Intent(this, FloatingService.class));
    }

    @Override
    protected void onDestroy() {
        stopRinging();
        handler.removeCallbacks(tick);
        unregisterReceiver(closeReceiver);
        stopService(new Intent(this, FloatingService.class));
        super.onDestroy();
    }
}
