// Stand-in for the audio/video SDK's definitions: the constants and parameter types the project uses.
package com.tencent.trtc;

public class TRTCCloudDef {
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;
    public static final int TRTC_AUDIO_QUALITY_DEFAULT = 2;
    public static final int TRTC_AUDIO_ROUTE_SPEAKER = 0;
    public static final int TRTC_AUDIO_ROUTE_EARPIECE = 1;

    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public int roomId;
        public String strRoomId;
        public String privateMapKey;
        public String businessInfo;

        public TRTCParams(int sdkAppId, String userId, String userSig, int roomId, String privateMapKey, String businessInfo) {
            this.sdkAppId = sdkAppId;
            this.userId = userId;
            this.userSig = userSig;
            this.roomId = roomId;
            this.privateMapKey = privateMapKey;
            this.businessInfo = businessInfo;
        }

        public TRTCParams(int sdkAppId, String userId, String userSig, String strRoomId, String privateMapKey, String businessInfo) {
            this(sdkAppId, userId, userSig, 0, privateMapKey, businessInfo);
            this.strRoomId = strRoomId;
        }
    }

    /**
     * Only three fields; the SDK's TRTCVideoEncParam also has videoResolution, minVideoBitrate and
     * enableAdjustRes.
     */
    public static class TRTCVideoEncParam {
        public int videoResolutionMode;
        public int videoFps;
        public int videoBitrate;
    }

    /**
     * Empty here; the SDK's TRTCVolumeInfo carries userId and volume.
     */
    public static class TRTCVolumeInfo {
    }

    public static class TRTCQuality {
    }

    public static class TRTCVideoFrame {
    }
}
