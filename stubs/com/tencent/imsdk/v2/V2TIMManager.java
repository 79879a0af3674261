/*
 * Stand-in for Tencent IM (not served; the IM server cannot be reached): a small in-process
 * replacement, with only the members that the app calls.
 */
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The client: it connects once initialised, logs a user in with a signature, and creates, joins,
 * quits and dismisses groups on InProcessIMServer. Callbacks arrive on the main thread.
 */
public class V2TIMManager {
    public static final String GROUP_TYPE_AVCHATROOM = "AVChatRoom";

    private static final V2TIMManager INSTANCE = new V2TIMManager();

    private V2TIMSDKListener sdkListener;
    private final List<V2TIMGroupListener> groupListeners = new ArrayList<>();
    private boolean connected;
    private String loginUser;

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMGroupManager getGroupManager() {
        return V2TIMGroupManager.INSTANCE;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Connects to the server: onConnecting, then onConnectSuccess, or onConnectFailed for an invalid app id. */
    public boolean initSDK(android.content.Context context, int sdkAppID, V2TIMSDKConfig config, V2TIMSDKListener listener) {
        // Context and config are ignored in this stub, while the real SDK uses them to set itself
        // up.
        sdkListener = listener;
        post(() -> {
            listener.onConnecting();
            if (sdkAppID <= 0) {
                listener.onConnectFailed(InProcessIMServer.ERR_INVALID_SDK_APP_ID, "invalid sdkAppID: " + sdkAppID);
            } else {
                connected = true;
                listener.onConnectSuccess();
            }
        });
        return true;
    }

    public void unInitSDK() {
        connected = false;
        sdkListener = null;
        loginUser = null;
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        post(() -> {
            if (!connected) {
                callback.onError(InProcessIMServer.ERR_INVALID_SDK_APP_ID, "not connected");
            } else if (userSig == null || userSig.isEmpty()) {
                callback.onError(InProcessIMServer.ERR_USER_SIG_EMPTY, "userSig is empty");
            } else {
                loginUser = userID;
                callback.onSuccess();
            }
        });
    }

    public void logout(V2TIMCallback callback) {
        post(() -> {
            loginUser = null;
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }

    public String getLoginUser() {
        return loginUser;
    }

    public void addGroupListener(V2TIMGroupListener listener) {
        groupListeners.add(listener);
    }

    public void removeGroupListener(V2TIMGroupListener listener) {
        groupListeners.remove(listener);
    }

    /**
     * groupType and groupName are ignored in this stub, while the real SDK sets the new group's
     * type and name from them.
     */
    public void createGroup(String groupType, String groupID, String groupName, V2TIMValueCallback<String> callback) {
        post(() -> {
            if (loginUser == null) {
                callback.onError(InProcessIMServer.ERR_NOT_LOGGED_IN, "not logged in");
            } else if (!InProcessIMServer.createGroup(groupID, loginUser)) {
                callback.onError(InProcessIMServer.ERR_GROUP_ID_IN_USE, "group id in use: " + groupID);
            } else {
                callback.onSuccess(groupID);
            }
        });
    }

    /**
     * message is ignored in this stub, while the real SDK sends it along with the join request.
     */
    public void joinGroup(String groupID, String message, V2TIMCallback callback) {
        post(() -> {
            if (loginUser != null && InProcessIMServer.join(groupID, loginUser)) {
                callback.onSuccess();
            } else {
                callback.onError(InProcessIMServer.ERR_GROUP_NOT_FOUND, "group not found: " + groupID);
            }
        });
    }

    public void quitGroup(String groupID, V2TIMCallback callback) {
        post(() -> {
            if (loginUser != null && InProcessIMServer.quit(groupID, loginUser)) {
                callback.onSuccess();
            } else {
                callback.onError(InProcessIMServer.ERR_GROUP_NOT_FOUND, "not a member of " + groupID);
            }
        });
    }

    public void dismissGroup(String groupID, V2TIMCallback callback) {
        post(() -> {
            if (loginUser == null || !loginUser.equals(InProcessIMServer.owner(groupID))) {
                callback.onError(InProcessIMServer.ERR_NOT_GROUP_OWNER, "not the owner of " + groupID);
            } else {
                InProcessIMServer.dismissGroup(groupID);
                callback.onSuccess();
            }
        });
    }

    void groupDismissed(String groupID, Set<String> members) {
        post(() -> {
            if (loginUser != null && members.contains(loginUser)) {
                for (V2TIMGroupListener listener : new ArrayList<>(groupListeners)) {
                    listener.onGroupDismissed(groupID, null);
                }
            }
        });
    }

    void kickedOffline() {
        post(() -> {
            loginUser = null;
            if (sdkListener != null) {
                sdkListener.onKickedOffline();
            }
        });
    }

    void userSigExpired() {
        post(() -> {
            if (sdkListener != null) {
                sdkListener.onUserSigExpired();
            }
        });
    }
}
