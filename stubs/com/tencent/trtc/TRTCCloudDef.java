/*
 * Stand-in for Tencent TRTC (the served LiteAVSDK needs native libraries; the audio/video service
 * and the camera are a server and a device): a plain stand-in, with only the members that the app
 * calls.
 */
package com.tencent.trtc;

public class TRTCCloudDef {
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;

    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public int roomId;
    }
}
