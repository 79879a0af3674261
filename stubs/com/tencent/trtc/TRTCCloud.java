/*
 * Stand-in for Tencent TRTC (the served LiteAVSDK needs native libraries; the audio/video service
 * and the camera are a server and a device): a plain stand-in, with only the members that the app
 * calls.
 */
package com.tencent.trtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * Enters and leaves a room, keeps the local preview, audio and camera, shows remote users in
 * their views and snapshots a view. What the other users and the server do comes through the
 * methods at the end, for tests and tries. Listener calls arrive on the main thread.
 */
public class TRTCCloud {
    private static TRTCCloud instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private TRTCCloudListener listener;
    private TXCloudVideoView localView;
    private int roomId = -1;
    private boolean localAudio;
    private boolean frontCamera;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) {
            instance = new TRTCCloud();
        }
        return instance;
    }

    public static synchronized void destroySharedInstance() {
        instance = null;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    private void notify(java.util.function.Consumer<TRTCCloudListener> call) {
        handler.post(() -> {
            if (listener != null) {
                call.accept(listener);
            }
        });
    }

    /** onEnterRoom with the time it took, or a negative code for an invalid room. */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        boolean valid = params.roomId > 0 && params.userId != null && !params.userId.isEmpty();
        roomId = valid ? params.roomId : -1;
        notify(l -> l.onEnterRoom(valid ? 1 : -1));
    }

    public void exitRoom() {
        if (roomId == -1) {
            return;
        }
        roomId = -1;
        remoteViews.clear();
        notify(l -> l.onExitRoom(0));
    }

    public int getRoomId() {
        return roomId;
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        this.frontCamera = frontCamera;
        localView = view;
    }

    public void stopLocalPreview() {
        localView = null;
    }

    public boolean isLocalPreview() {
        return localView != null;
    }

    public void startLocalAudio() {
        localAudio = true;
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    public boolean isLocalAudio() {
        return localAudio;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public void startRemoteView(String userId, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public TXCloudVideoView getRemoteView(String userId) {
        return remoteViews.get(userId);
    }

    /** A bitmap of the view that shows userId (the local preview for null), or null when none does. */
    public void snapshotVideo(String userId, int streamType, TRTCCloudListener.TRTCSnapshotListener snapshotListener) {
        View view = userId == null ? localView : remoteViews.get(userId);
        Bitmap bitmap = null;
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
        Bitmap result = bitmap;
        handler.post(() -> snapshotListener.onSnapshotComplete(result));
    }

    // The other users and the server, for tests and tries.

    public void remoteUserEnterRoom(String userId, boolean videoAvailable) {
        notify(l -> {
            l.onRemoteUserEnterRoom(userId);
            if (videoAvailable) {
                l.onUserVideoAvailable(userId, true);
            }
        });
    }

    public void remoteUserLeaveRoom(String userId, int reason) {
        remoteViews.remove(userId);
        notify(l -> l.onRemoteUserLeaveRoom(userId, reason));
    }

    public void serverWarning(int code, String message) {
        notify(l -> l.onWarning(code, message, null));
    }

    public void serverError(int code, String message) {
        notify(l -> l.onError(code, message, null));
    }
}
