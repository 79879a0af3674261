/*
 * Runs a meeting as one process-wide object that joins an IM room service with the TRTC engine.
 * Login stores the app id, user id and signature, which entering a TRTC room later reuses, so
 * login must come before creating or entering a meeting. Create and enter do the IM step first
 * and, on success, enter the TRTC room; the caller's callback is held until TRTC's onEnterRoom
 * answers. Engine events and the IM room-dismissal event are forwarded to whichever delegate is
 * set, and are dropped when none is.
 */
package com.zalrevio.libtencenttrtc.impl;

import android.content.Context;
import android.os.Bundle;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.zalrevio.libtencenttrtc.TRTCMeeting;
import com.zalrevio.libtencenttrtc.TRTCMeetingCallback;
import com.zalrevio.libtencenttrtc.TRTCMeetingDelegate;
import com.zalrevio.libtencenttrtc.impl.room.impl.TXRoomService;

/**
 * The meeting over TXRoomService (IM) and TRTCCloud (audio and video); TRTC's events reach the
 * delegate.
 */
public class TRTCMeetingImpl extends TRTCMeeting {
    /**
     * Created lazily by sharedInstance and cleared by destroySharedInstance; both are synchronized
     * on the class.
     */
    private static TRTCMeetingImpl instance;

    private final Context context;
    private final TRTCCloud trtcCloud;
    private TRTCMeetingDelegate delegate;
    /**
     * The callback of the pending room entry; enterTRTCRoom sets it and onEnterRoom takes it once.
     */
    private TRTCMeetingCallback.ActionCallback enterCallback;
    private int sdkAppId;
    private String userId;
    private String userSig;
    /**
     * The camera side last asked for by startCameraPreview or switchCamera; false until one of
     * them runs.
     */
    private boolean frontCamera;

    public static synchronized TRTCMeeting sharedInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to the activity
            // that first asked for it.
            instance = new TRTCMeetingImpl(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized void destroySharedInstance() {
        if (instance != null) {
            // Listeners are detached before the engine is destroyed, so no event reaches a
            // delegate through this dropped instance; the next sharedInstance builds a new engine
            // and new listeners.
            instance.trtcCloud.setListener(null);
            TXRoomService.getInstance().setRoomDestroyListener(null);
            TRTCCloud.destroySharedInstance();
            instance = null;
        }
    }

    private TRTCMeetingImpl(Context context) {
        this.context = context;
        trtcCloud = TRTCCloud.sharedInstance(context);
        trtcCloud.setListener(new TRTCCloudListener() {
            @Override
            public void onEnterRoom(long result) {
                // The callback is read and cleared before it is called, so a second onEnterRoom
                // does not answer it again. A result of 0 or more maps to code 0 and "success"; a
                // negative result such as -3 is passed on as code -3 with "enter room failed".
                TRTCMeetingCallback.ActionCallback callback = enterCallback;
                enterCallback = null;
                if (callback != null) {
                    callback.onCallback(result >= 0 ? 0 : (int) result, result >= 0 ? "success" : "enter room failed");
                }
                if (delegate != null) {
                    delegate.onEnterRoom(result);
                }
            }

            @Override
            public void onExitRoom(int reason) {
                if (delegate != null) {
                    delegate.onExitRoom(reason);
                }
            }

            @Override
            public void onRemoteUserEnterRoom(String userId) {
                if (delegate != null) {
                    delegate.onRemoteUserEnterRoom(userId);
                }
            }

            @Override
            public void onRemoteUserLeaveRoom(String userId, int reason) {
                if (delegate != null) {
                    delegate.onRemoteUserLeaveRoom(userId, reason);
                }
            }

            @Override
            public void onUserVideoAvailable(String userId, boolean available) {
                if (delegate != null) {
                    delegate.onUserVideoAvailable(userId, available);
                }
            }

            @Override
            public void onError(int errCode, String errMsg, Bundle extraInfo) {
                if (delegate != null) {
                    delegate.onError(errCode, errMsg, extraInfo);
                    // Each engine error reaches the delegate twice: first with its extra info,
                    // then through the two-argument form.
                    delegate.onError(errCode, errMsg);
                }
            }

            @Override
            public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
                if (delegate != null) {
                    delegate.onWarning(warningCode, warningMsg, extraInfo);
                }
            }
        });
        TXRoomService.getInstance().setRoomDestroyListener(roomId -> {
            if (delegate != null) {
                delegate.onRoomDestroy(roomId);
            }
        });
    }

    @Override
    public void setDelegate(TRTCMeetingDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void login(int sdkAppId, String userId, String userSig, TRTCMeetingCallback.ActionCallback callback) {
        this.sdkAppId = sdkAppId;
        this.userId = userId;
        this.userSig = userSig;
        TXRoomService.getInstance().login(context, sdkAppId, userId, userSig, callback);
    }

    @Override
    public void logout(TRTCMeetingCallback.ActionCallback callback) {
        TXRoomService.getInstance().logout(callback);
    }

    @Override
    public void createMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        TXRoomService.getInstance().createRoom(String.valueOf(roomId), (code, msg) -> enterTRTCRoom(roomId, code, msg, callback));
    }

    @Override
    public void enterMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        TXRoomService.getInstance().enterRoom(String.valueOf(roomId), (code, msg) -> enterTRTCRoom(roomId, code, msg, callback));
    }

    /** Once the room's IM group is ours (code 0), enters its TRTC room; onEnterRoom answers. */
    private void enterTRTCRoom(int roomId, int code, String msg, TRTCMeetingCallback.ActionCallback callback) {
        // An IM failure is passed straight to the caller, and no TRTC room is entered.
        if (code != 0) {
            callback.onCallback(code, msg);
            return;
        }
        enterCallback = callback;
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = sdkAppId;
        params.userId = userId;
        params.userSig = userSig;
        params.roomId = roomId;
        trtcCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
    }

    @Override
    public void destroyMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        // The TRTC room is left before the IM group is dismissed; only the IM step answers the
        // callback.
        trtcCloud.exitRoom();
        TXRoomService.getInstance().destroyRoom(callback);
    }

    @Override
    public void leaveMeeting(TRTCMeetingCallback.ActionCallback callback) {
        trtcCloud.exitRoom();
        TXRoomService.getInstance().exitRoom(callback);
    }

    @Override
    public void startCameraPreview(boolean isFront, TXCloudVideoView view) {
        frontCamera = isFront;
        trtcCloud.startLocalPreview(isFront, view);
    }

    @Override
    public void stopCameraPreview() {
        trtcCloud.stopLocalPreview();
    }

    @Override
    public void startMicrophone() {
        trtcCloud.startLocalAudio();
    }

    @Override
    public void stopMicrophone() {
        trtcCloud.stopLocalAudio();
    }

    @Override
    public void switchCamera(boolean isFront) {
        // The engine can only toggle, so the toggle is skipped when the wanted side is already
        // current: after startCameraPreview(true), switchCamera(true) does nothing and
        // switchCamera(false) toggles once.
        if (isFront != frontCamera) {
            frontCamera = isFront;
            trtcCloud.switchCamera();
        }
    }

    @Override
    public void startRemoteView(String userId, TXCloudVideoView view) {
        trtcCloud.startRemoteView(userId, view);
    }
}
