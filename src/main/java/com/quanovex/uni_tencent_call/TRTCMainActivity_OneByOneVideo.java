package com.quanovex.uni_tencent_call;

import android.view.View;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * One-to-one video call: the other party's video large, the local camera small. The left button
 * switches between video and voice, the right one switches the camera in video and the loudspeaker
 * in voice.
 */
public class TRTCMainActivity_OneByOneVideo extends TRTCMainActivity {

    /**
     * True while in video mode; it decides what the right button does.
     */
    private boolean video;

    @Override
    protected void initScreen() {
        leftButton.setVisibility(getIntent().getBooleanExtra("hideTabVoice", false) ? View.GONE : View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(v -> setVideo(!video));
        rightButton.setOnClickListener(v -> {
            if (video) {
                trtcCloud.switchCamera();
            } else {
                setSpeaker(!rightButton.isActivated());
            }
        });
        // Loudspeaker is on from the start, in video and voice mode alike.
        setSpeaker(true);
        // Video mode unless isAudioType is true or callType is 1.
        setVideo(!getIntent().getBooleanExtra("isAudioType", false) && getIntent().getIntExtra("callType", 0) != 1);
    }

    @Override
    protected TXCloudVideoView remoteView(String userId) {
        // The one other party always goes into bigView, even while voice mode hides it.
        return bigView;
    }

    private void setVideo(boolean on) {
        video = on;
        if (on) {
            trtcCloud.startLocalPreview(true, smallView);
        } else {
            trtcCloud.stopLocalPreview();
        }
        // Preview and sending are switched together, so voice mode sends no picture.
        trtcCloud.muteLocalVideo(!on);
        bigView.setVisibility(on ? View.VISIBLE : View.GONE);
        smallView.setVisibility(on ? View.VISIBLE : View.GONE);
        // Index 0 labels are for video mode, index 1 for voice mode.
        leftButton.setText(label("leftButtonText", on ? 0 : 1));
        rightButton.setText(label("rightButtonText", on ? 0 : 1));
    }
}
