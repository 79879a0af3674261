package com.zalrevio.libmysofttrtc;

import android.os.Bundle;

import com.zalrevio.libtencenttrtc.TRTCMeetingDelegate;

/**
 * A delegate that ignores everything; subclasses override what they need. It also names the TRTC
 * codes that the room screen reacts to.
 */
public class SampleTRTCMeetingDelegate implements TRTCMeetingDelegate {
    /** TRTC's warning that no UDP channel reaches the room's server. */
    public static final int WARNING_NOT_FIND_UDP_CHANNEL = 6102;
    /** TRTC's error that no server answers for the room. */
    public static final int ERROR_NO_SVR_DETECTED = 6103;

    @Override
    public void onError(int code, String msg) {
    }

    @Override
    public void onRoomDestroy(String roomId) {
    }

    @Override
    public void onEnterRoom(long result) {
    }

    @Override
    public void onExitRoom(int reason) {
    }

    @Override
    public void onUserVideoAvailable(String userId, boolean available) {
    }

    @Override
    public void onRemoteUserEnterRoom(String userId) {
    }

    @Override
    public void onRemoteUserLeaveRoom(String userId, int reason) {
    }

    @Override
    public void onError(int code, String msg, Bundle extraInfo) {
    }

    @Override
    public void onWarning(int code, String msg, Bundle extraInfo) {
    }
}
