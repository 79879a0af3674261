/*
 * Keeps one process-wide IM session for the meeting library. login connects IM for an app id,
 * registers this instance as the SDK listener, and logs the user in. createRoom or enterRoom then
 * records the room's group id, and destroyRoom or exitRoom drops it before dismissing or quitting
 * that group. The login flag and groupId are shared state: success callbacks, the group-dismissed
 * listener and the connection events all write them, so isLogin and isEnterRoom reflect whichever
 * of these ran last. Connection events are passed on to every registered LoginCallback.
 */
package com.zalrevio.libtencenttrtc.impl.room.impl;

import android.content.Context;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupListener;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.zalrevio.libtencenttrtc.TRTCMeetingCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IM side of the meeting: the login, the room's IM group (created by the host, joined by its
 * viewers, dismissed when the host ends the meeting, left by whoever leaves it), and IM's
 * connection events, which reach every LoginCallback.
 */
public class TXRoomService extends V2TIMSDKListener {
    /**
     * Created once by getInstance. Its synchronized check keeps two threads from each building an
     * instance and registering two group listeners.
     */
    private static TXRoomService instance;

    /**
     * Copy-on-write, so a callback can add or remove itself while a connection event is iterating
     * the list.
     */
    private final List<TRTCMeetingCallback.LoginCallback> loginCallbacks = new CopyOnWriteArrayList<>();
    private RoomDestroyListener roomDestroyListener;
    /** The app id that IM is connected for, or null. */
    private Integer sdkAppId;
    /**
     * Set true only after IM login succeeds; logout, a kick-off and an expired signature clear it.
     */
    private boolean login;
    /**
     * Group id of the current room; null means no room, which is what isEnterRoom reports.
     */
    private String groupId;

    public interface RoomDestroyListener {
        void onRoomDestroy(String roomId);
    }

    public static synchronized TXRoomService getInstance() {
        if (instance == null) {
            instance = new TXRoomService();
        }
        return instance;
    }

    private TXRoomService() {
        // Dismissals of other groups are ignored. For the current group, groupId is cleared before
        // the listener is told, so isEnterRoom is already false inside onRoomDestroy.
        V2TIMManager.getInstance().addGroupListener(new V2TIMGroupListener() {
            @Override
            public void onGroupDismissed(String groupID, Object opUser) {
                if (groupID.equals(groupId)) {
                    groupId = null;
                    if (roomDestroyListener != null) {
                        roomDestroyListener.onRoomDestroy(groupID);
                    }
                }
            }
        });
    }

    public void addLoginCallback(TRTCMeetingCallback.LoginCallback callback) {
        loginCallbacks.add(callback);
    }

    public void removeLoginCallback(TRTCMeetingCallback.LoginCallback callback) {
        loginCallbacks.remove(callback);
    }

    public void setRoomDestroyListener(RoomDestroyListener listener) {
        roomDestroyListener = listener;
    }

    public boolean isLogin() {
        return login;
    }

    public boolean isEnterRoom() {
        return groupId != null;
    }

    /**
     * Adapts an action callback for IM. On success it updates state first, then reports code 0 and
     * "success". On error it leaves state untouched and passes IM's code and text through. A null
     * callback only skips the reporting.
     */
    private static V2TIMCallback result(TRTCMeetingCallback.ActionCallback callback, Runnable onSuccess) {
        return new V2TIMCallback() {
            @Override
            public void onSuccess() {
                onSuccess.run();
                if (callback != null) {
                    callback.onCallback(0, "success");
                }
            }

            @Override
            public void onError(int code, String desc) {
                if (callback != null) {
                    callback.onCallback(code, desc);
                }
            }
        };
    }

    /** Connects IM for this app id when not yet connected to it, then logs the user in. */
    public void login(Context context, int sdkAppId, String userId, String userSig, TRTCMeetingCallback.ActionCallback callback) {
        // Re-initialises only when the app id differs. For example, a first login with 1400 sets
        // it up, and a second login with 1400 goes straight to login.
        if (this.sdkAppId == null || this.sdkAppId != sdkAppId) {
            // The previous SDK setup is torn down first, so the new app id and this listener
            // replace it.
            V2TIMManager.getInstance().unInitSDK();
            V2TIMManager.getInstance().initSDK(context, sdkAppId, new V2TIMSDKConfig(), this);
            this.sdkAppId = sdkAppId;
        }
        V2TIMManager.getInstance().login(userId, userSig, result(callback, () -> login = true));
    }

    public void logout(TRTCMeetingCallback.ActionCallback callback) {
        V2TIMManager.getInstance().logout(result(callback, () -> {
            login = false;
            groupId = null;
        }));
    }

    public void createRoom(String roomId, TRTCMeetingCallback.ActionCallback callback) {
        // Creates an audio-video chat-room group whose id and name are both roomId; groupId takes
        // the id IM returns. Here callback is called without a null check, so it must not be null.
        V2TIMManager.getInstance().createGroup(V2TIMManager.GROUP_TYPE_AVCHATROOM, roomId, roomId, new V2TIMValueCallback<String>() {
            @Override
            public void onSuccess(String id) {
                groupId = id;
                callback.onCallback(0, "success");
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc);
            }
        });
    }

    /** Joins the room's group, which its host created. */
    public void enterRoom(String roomId, TRTCMeetingCallback.ActionCallback callback) {
        // Joins with an empty message; groupId is set only after IM accepts the join.
        V2TIMManager.getInstance().joinGroup(roomId, "", result(callback, () -> groupId = roomId));
    }

    public void destroyRoom(TRTCMeetingCallback.ActionCallback callback) {
        leaveGroup(callback, true);
    }

    public void exitRoom(TRTCMeetingCallback.ActionCallback callback) {
        leaveGroup(callback, false);
    }

    /** Dismisses or quits the room's group; with no group there is nothing to leave. */
    private void leaveGroup(TRTCMeetingCallback.ActionCallback callback, boolean dismiss) {
        // groupId is cleared before the IM call, so the instance counts as out of the room even if
        // dismissing or quitting then fails.
        String id = groupId;
        groupId = null;
        V2TIMCallback result = result(callback, () -> { });
        // Not in a room: report success at once without calling IM.
        if (id == null) {
            result.onSuccess();
        } else if (dismiss) {
            V2TIMManager.getInstance().dismissGroup(id, result);
        } else {
            V2TIMManager.getInstance().quitGroup(id, result);
        }
    }

    @Override
    public void onConnecting() {
        for (TRTCMeetingCallback.LoginCallback callback : loginCallbacks) {
            callback.onConnecting();
        }
    }

    @Override
    public void onConnectSuccess() {
        for (TRTCMeetingCallback.LoginCallback callback : loginCallbacks) {
            callback.onConnectSuccess();
        }
    }

    @Override
    public void onConnectFailed(int code, String error) {
        // A failed connection forgets the app id, so the next login connects again.
        sdkAppId = null;
        for (TRTCMeetingCallback.LoginCallback callback : loginCallbacks) {
            callback.onConnectFailed(code, error);
        }
    }

    @Override
    public void onKickedOffline() {
        // A kick-off ends both the login and the room membership before the callbacks are told.
        login = false;
        groupId = null;
        for (TRTCMeetingCallback.LoginCallback callback : loginCallbacks) {
            callback.onKickedOffline();
        }
    }

    @Override
    public void onUserSigExpired() {
        // An expired signature ends the login but keeps groupId.
        login = false;
        for (TRTCMeetingCallback.LoginCallback callback : loginCallbacks) {
            callback.onUserSigExpired();
        }
    }
}
