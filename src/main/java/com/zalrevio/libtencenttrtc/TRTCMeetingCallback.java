package com.zalrevio.libtencenttrtc;

public interface TRTCMeetingCallback {
    /** The result of a meeting action: code 0 for success, else the error code and message. */
    interface ActionCallback {
        void onCallback(int code, String msg);
    }

    /** The IM connection of the logged-in user. */
    interface LoginCallback {
        void onConnecting();

        void onConnectSuccess();

        void onConnectFailed(int code, String msg);

        void onKickedOffline();

        void onUserSigExpired();
    }
}
