package com.quanovex.uni_tencent_call;

import android.view.View;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * One-to-one voice call, without video: the left button mutes and unmutes the microphone, the
 * right one switches between loudspeaker and earpiece.
 */
public class TRTCMainActivity_OneByOneVoice extends TRTCMainActivity {

    @Override
    protected void initScreen() {
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setText(label("leftButtonText", 0));
        rightButton.setText(label("rightButtonText", 0));
        leftButton.setOnClickListener(v -> {
            // Activated means muted; while muted, the label shows its second text.
            v.setActivated(!v.isActivated());
            trtcCloud.muteLocalAudio(v.isActivated());
            leftButton.setText(label("leftButtonText", v.isActivated() ? 1 : 0));
        });
        rightButton.setOnClickListener(v -> setSpeaker(!v.isActivated()));
        // Starts on the earpiece, unlike the video screen.
        setSpeaker(false);
    }

    @Override
    protected TXCloudVideoView remoteView(String userId) {
        // No remote video is started and no tile is added.
        return null;
    }
}
