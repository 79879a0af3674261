package com.zalrevio.libmysofttrtc;

import com.zalrevio.libtencenttrtc.TRTCMeetingCallback;

/** A login callback that ignores everything; subclasses override what they need. */
public class SampleLoginCallback implements TRTCMeetingCallback.LoginCallback {
    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnectSuccess() {
    }

    @Override
    public void onConnectFailed(int code, String msg) {
    }

    @Override
    public void onKickedOffline() {
    }

    @Override
    public void onUserSigExpired() {
    }
}
