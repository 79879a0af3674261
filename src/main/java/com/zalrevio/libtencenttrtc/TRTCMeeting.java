package com.zalrevio.libtencenttrtc;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.zalrevio.libtencenttrtc.impl.TRTCMeetingImpl;

/**
 * A meeting room: the IM login and the room's IM group, and the TRTC room with its camera,
 * microphone and remote views.
 */
public abstract class TRTCMeeting {

    public static TRTCMeeting sharedInstance(Context context) {
        return TRTCMeetingImpl.sharedInstance(context);
    }

    public abstract void setDelegate(TRTCMeetingDelegate delegate);

    public abstract void login(int sdkAppId, String userId, String userSig, TRTCMeetingCallback.ActionCallback callback);

    /** callback may be null. */
    public abstract void logout(TRTCMeetingCallback.ActionCallback callback);

    /** Creates the room's IM group and enters the TRTC room as its host. */
    public abstract void createMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback);

    /** Joins the room's IM group and enters its TRTC room as a viewer. */
    public abstract void enterMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback);

    /** Leaves the TRTC room and dismisses the room's IM group. */
    public abstract void destroyMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback);

    /** Leaves the TRTC room and quits the room's IM group. */
    public abstract void leaveMeeting(TRTCMeetingCallback.ActionCallback callback);

    public abstract void startCameraPreview(boolean isFront, TXCloudVideoView view);

    public abstract void stopCameraPreview();

    public abstract void startMicrophone();

    public abstract void stopMicrophone();

    public abstract void switchCamera(boolean isFront);

    public abstract void startRemoteView(String userId, TXCloudVideoView view);
}
