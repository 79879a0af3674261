package com.zalrevio.libtencenttrtc;

import android.os.Bundle;

/** What happens in the meeting: the room's own events, and TRTC's as it reports them. */
public interface TRTCMeetingDelegate {
    /** A meeting error, such as the room's connection failing. */
    void onError(int code, String msg);

    /** The room was dismissed by its host. */
    void onRoomDestroy(String roomId);

    void onEnterRoom(long result);

    void onExitRoom(int reason);

    void onUserVideoAvailable(String userId, boolean available);

    void onRemoteUserEnterRoom(String userId);

    void onRemoteUserLeaveRoom(String userId, int reason);

    void onError(int code, String msg, Bundle extraInfo);

    void onWarning(int code, String msg, Bundle extraInfo);
}
