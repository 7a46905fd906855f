package com.quanovex.uni_tencent_call;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * The checks Plug makes below API 23, where permissions are not asked for at run time: each tries
 * the device for real and releases it, and gives false on any failure.
 */
public class CheckAudioPermission {

    /**
     * Starting a real recorder is the test: an exception, or any state other than RECORDING after
     * startRecording, counts as no permission.
     */
    public static boolean isVoicePermission() {
        AudioRecord record = null;
        try {
            int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            record.startRecording();
            return record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        } catch (Exception e) {
            return false;
        } finally {
            // Released in finally on every path, including both returns, so the microphone is free
            // again for the call.
            if (record != null) {
                record.release();
            }
        }
    }

    public static boolean isCameraCanUse() {
        Camera camera = null;
        try {
            camera = Camera.open();
            // Setting the parameters back makes the camera actually be used; a camera that opens
            // but cannot be driven throws here and gives false.
            camera.setParameters(camera.getParameters());
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }
}
