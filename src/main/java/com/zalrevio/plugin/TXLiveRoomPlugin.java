/*
 * Connects Cordova JavaScript actions to a shared TRTC meeting: JS can log in or out, create or
 * enter a room, and register listeners. Opening a room writes its parameters into the shared
 * TRTCHolder, requests permissions, then starts TRTCActivity. Events from the holder's event bus
 * return through handleTRTCEvent and go to the kept open and event callbacks, while connection
 * changes from TXRoomService reach the status callback. A holder roomId of -1 means no active
 * room. The isOpen flag rejects a second open until EXIT_ROOM arrives, and switching rooms first
 * leaves the current meeting and runs destroyTRTC.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.widget.Toast;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.libmysofttrtc.SampleTRTCMeetingDelegate;
import com.zalrevio.libmysofttrtc.TRTCActivity;
import com.zalrevio.libmysofttrtc.TRTCEvent;
import com.zalrevio.libmysofttrtc.TRTCHolder;
import com.zalrevio.libmysofttrtc.widget.GlobalVideoView;
import com.zalrevio.libtencenttrtc.TRTCMeeting;
import com.zalrevio.libtencenttrtc.TRTCMeetingCallback;
import com.zalrevio.libtencenttrtc.impl.TRTCMeetingImpl;
import com.zalrevio.libtencenttrtc.impl.room.impl.TXRoomService;

import io.reactivex.disposables.Disposable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class TXLiveRoomPlugin extends BaseCordovaPlugin implements TRTCMeetingCallback.LoginCallback {
    /**
     * Sent as the first value of payloads on the open and event callbacks so JS can tell apart
     * opened (3), room ready (1), closed (2) and snapshot (4).
     */
    private static final int CODE_SUCCESS = 1, CODE_CLOSE = 2, CODE_OPEN = 3, CODE_SNAPSHOT = 4;

    private TRTCHolder trtcHolder;
    private TRTCMeeting trtcMeeting;

    /**
     * A later addStatusListener or addEventListener call replaces the earlier callback.
     * openCallback belongs to the latest granted open and stays alive through keep(true) until
     * EXIT_ROOM sends its last message with keep(false).
     */
    private CallbackWrapper statusCallback, openCallback, eventCallback;
    private Disposable disposable;
    /**
     * Set only after permissions are granted and the activity is started; cleared only by
     * EXIT_ROOM.
     */
    private boolean isOpen;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        trtcHolder = TRTCHolder.sharedInstance();
        trtcMeeting = TRTCMeeting.sharedInstance(cordova.getActivity().getApplicationContext());
        TXRoomService.getInstance().addLoginCallback(this);
        // Events reach handleTRTCEvent until onDestroy disposes this subscription.
        disposable = trtcHolder.getEventBus().subscribe(this::handleTRTCEvent);
    }

    @Override
    public void onDestroy() {
        // The meeting is torn down and its shared instance destroyed only when the host activity
        // is a DaemonActivity. In every case the login callback is removed and the event
        // subscription disposed, so this plugin stops receiving callbacks.
        if (activity instanceof DaemonActivity) {
            destroyTRTC();
            trtcMeeting.logout(null);
            TRTCMeetingImpl.destroySharedInstance();
        }
        TXRoomService.getInstance().removeLoginCallback(this);
        if (disposable != null) disposable.dispose();
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) {
        switch (action) {
            case "login":
                login(args, callback);
                break;
            case "logout":
                logout(callback);
                break;
            case "createRoom":
                createRoom(args, callback);
                break;
            case "enterRoom":
                enterRoom(args, callback);
                break;
            case "addStatusListener":
                statusCallback = callback;
                break;
            case "addEventListener":
                eventCallback = callback;
                break;
        }
        // Returns true for every action, unknown ones included; an unknown action does nothing and
        // its callback is never answered. The two listener actions store the callback without
        // replying.
        return true;
    }

    private void login(JSONArray args, CallbackWrapper callback) {
        JSONObject params = args.optJSONObject(0);
        if (params == null) {
            callback.paramsError("params 不能为空");
            return;
        }

        int sdkAppId = params.optInt("sdkAppId");
        String userId = params.optString("userId");
        String userSig = params.optString("userSig");
        // The has check is needed because optInt returns 0 for a missing key, so a missing
        // sdkAppId would otherwise be sent as 0.
        if (!params.has("sdkAppId") || StrUtils.isEmpty(userId) || StrUtils.isEmpty(userSig)) {
            callback.paramsError("sdkAppId/userId/userSig 不能为空");
            return;
        }

        trtcMeeting.login(sdkAppId, userId, userSig, (code, msg) -> {
            Timber.d("login code: %s, msg: %s", code, msg);

            // Code 0 from the meeting means success; any other code goes to JS with its message.
            if (code == 0)
                callback.success();
            else
                callback.error(code, msg);
        });
    }

    private void logout(CallbackWrapper callback) {
        // When in a room, the meeting is left first and teardown plus logout run inside the leave
        // callback, so logout always follows the leave.
        if (TXRoomService.getInstance().isEnterRoom()) {
            trtcMeeting.leaveMeeting((code, msg) -> {
                Timber.d("leaveMeeting code: %s, msg: %s", code, msg);

                destroyTRTC();
                realLogout(callback);
            });
        } else {
            destroyTRTC();
            realLogout(callback);
        }
    }

    private void realLogout(CallbackWrapper callback) {
        trtcMeeting.logout((code, msg) -> {
            Timber.d("logout code: %s, msg: %s", code, msg);

            if (code == 0)
                callback.success();
            else
                callback.error(code, msg);
        });
    }

    private void createRoom(JSONArray args, CallbackWrapper callback) {
        if (isOpen) {
            callback.defError("不支持重复打开");
            return;
        }

        JSONObject params = args.optJSONObject(0);
        if (params == null) {
            callback.paramsError("params 不能为空");
            return;
        }

        int roomId = params.optInt("roomId");
        String title = params.optString("title");
        JSONObject errMsgs = params.optJSONObject("errMsgs");

        // As in login, has distinguishes a missing roomId from an explicit 0.
        if (!params.has("roomId")) {
            callback.paramsError("roomId 不能为空");
            return;
        }

        if (!TXRoomService.getInstance().isLogin()) {
            callback.defError("用户未登录");
            return;
        }

        // Case table: with no room (-1) the room opens directly. A created room with the same id
        // is reopened without leaving, e.g. create 1001 while 1001 was created keeps the session.
        // A different id, or an entered room, is left and torn down first.
        if (trtcHolder.roomId != -1) {
            if (trtcHolder.createRoom) {
                if (trtcHolder.roomId == roomId) {
                    openTRTCActivity(roomId, true, title, errMsgs, callback);
                } else {
                    trtcMeeting.leaveMeeting((code, msg) -> {
                        Timber.d("leaveMeeting code: %s, msg: %s", code, msg);

                        destroyTRTC();
                        openTRTCActivity(roomId, true, title, errMsgs, callback);
                    });
                }
            } else {
                trtcMeeting.leaveMeeting((code, msg) -> {
                    Timber.d("leaveMeeting code: %s, msg: %s", code, msg);

                    destroyTRTC();
                    openTRTCActivity(roomId, true, title, errMsgs, callback);
                });
            }
        } else {
            openTRTCActivity(roomId, true, title, errMsgs, callback);
        }
    }

    private void enterRoom(JSONArray args, CallbackWrapper callback) {
        if (isOpen) {
            callback.defError("不支持重复打开");
            return;
        }

        JSONObject params = args.optJSONObject(0);
        if (params == null) {
            callback.paramsError("params 不能为空");
            return;
        }

        int roomId = params.optInt("roomId");
        String title = params.optString("title");
        JSONObject errMsgs = params.optJSONObject("errMsgs");

        if (!params.has("roomId")) {
            callback.paramsError("roomId 不能为空");
            return;
        }

        if (!TXRoomService.getInstance().isLogin()) {
            callback.defError("用户未登录");
            return;
        }

        // Mirror of createRoom: only an entered room with the same id is reused; a created room,
        // or an entered room with another id, is left and torn down before opening.
        if (trtcHolder.roomId != -1) {
            if (trtcHolder.createRoom) {
                trtcMeeting.leaveMeeting((code, msg) -> {
                    Timber.d("leaveMeeting code: %s, msg: %s", code, msg);

                    destroyTRTC();
                    openTRTCActivity(roomId, false, title, errMsgs, callback);
                });
            } else {
                if (trtcHolder.roomId == roomId) {
                    openTRTCActivity(roomId, false, title, errMsgs, callback);
                } else {
                    trtcMeeting.leaveMeeting((code, msg) -> {
                        Timber.d("leaveMeeting code: %s, msg: %s", code, msg);

                        destroyTRTC();
                        openTRTCActivity(roomId, false, title, errMsgs, callback);
                    });
                }
            }
        } else {
            openTRTCActivity(roomId, false, title, errMsgs, callback);
        }
    }

    private void openTRTCActivity(int roomId, boolean createRoom, String title, JSONObject errMsgs, CallbackWrapper callback) {
        // These fields go into the shared holder before the activity starts; the FLOAT_WINDOW
        // delegate later reads createRoom and roomId from it.
        trtcHolder.roomId = roomId;
        trtcHolder.createRoom = createRoom;
        trtcHolder.title = title;
        // When errMsgs is absent, the holder's errorMap is not assigned here.
        if (errMsgs != null) {
            Map<String, String> errorMap = new LinkedHashMap<>();
            // Each key is copied with its value as a string, in iteration order kept by
            // LinkedHashMap; for example {"a":1} becomes "a" mapped to "1".
            Iterator<String> iterator = errMsgs.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = errMsgs.optString(key);
                errorMap.put(key, value);
            }
            trtcHolder.errorMap = errorMap;
        }

        // The activity starts only through granted(), after all four permissions are obtained.
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                TRTCActivity.start(cordova.getContext());
                // isOpen is set here and not before the request, so a request that never reaches
                // granted() does not block a later open.
                TXLiveRoomPlugin.this.isOpen = true;
                openCallback = callback;
                // keep(true) lets the same callback receive later room-ready, snapshot and close
                // messages.
                openCallback.keep(true).success(CODE_OPEN, "onSuccess");
            }
        }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void destroyTRTC() {
        // Posted to the UI thread, so when called from another thread it runs later. Clearing the
        // delegate also removes the one installed for the floating window.
        activity.runOnUiThread(() -> {
            trtcMeeting.leaveMeeting((code, msg) -> Timber.d("leaveMeeting code: %s, msg: %s", code, msg));
            trtcMeeting.setDelegate(null);
            trtcMeeting.stopCameraPreview();
            trtcMeeting.stopMicrophone();
            trtcHolder.destroy();
        });
    }

    private void handleTRTCEvent(TRTCEvent event) {
        switch (event.getCode()) {
            // Both successes are reported to JS as CODE_SUCCESS.
            case TRTCEvent.ENTER_ROOM_SUCCESS:
            case TRTCEvent.CREATE_ROOM_SUCCESS: {
                if (openCallback != null)
                    openCallback.keep(true).success(CODE_SUCCESS, "onSuccess");
                break;
            }
            case TRTCEvent.EXIT_ROOM: {
                if (openCallback != null)
                    openCallback.keep(false).success(CODE_CLOSE, event.getIndexArgs(0), event.getIndexArgs(1));
                if (eventCallback != null)
                    eventCallback.keep(true).success(CODE_CLOSE, event.getIndexArgs(0), event.getIndexArgs(1));
                destroyTRTC();
                // Reset so a following createRoom or enterRoom is accepted.
                isOpen = false;
                break;
            }
            case TRTCEvent.SNAPSHOT: {
                if (openCallback != null)
                    openCallback.keep(true).success(CODE_SNAPSHOT, event.getIndexArgs(0));
                if (eventCallback != null)
                    eventCallback.keep(true).success(CODE_SNAPSHOT, event.getIndexArgs(0));
                break;
            }
            // FLOAT_WINDOW switches to the floating window. It installs a delegate so that an error
            // or room dismissal while floating still raises EXIT_ROOM, which runs the teardown in
            // the EXIT_ROOM branch. destroyTRTC clears this delegate.
            case TRTCEvent.FLOAT_WINDOW: {
                // Without a video view nothing is shown and no delegate is installed.
                GlobalVideoView videoView = trtcHolder.getVideoView();
                if (videoView != null) {
                    videoView.showFloatingWindow();
                    trtcMeeting.setDelegate(new SampleTRTCMeetingDelegate() {
                        @Override
                        public void onError(int code, String msg) {
                            Timber.d("onError code: %s, msg: %s", code, msg);
                            // The createRoom flag and the roomId are passed with EXIT_ROOM.
                            TRTCEvent.obtain(TRTCEvent.EXIT_ROOM, trtcHolder.createRoom, trtcHolder.roomId).send();
                            if (openCallback != null)
                                openCallback.keep(true).error(code, msg);
                        }

                        @Override
                        public void onRoomDestroy(String roomId) {
                            Toast.makeText(activity, "直播间已被解散", Toast.LENGTH_SHORT).show();
                            TRTCEvent.obtain(TRTCEvent.EXIT_ROOM, trtcHolder.createRoom, trtcHolder.roomId).send();
                            if (openCallback != null)
                                openCallback.keep(true).defError("直播间已被解散");
                        }
                    });
                }
                break;
            }
            // Any other event code goes to JS as an error with that code and the first argument as
            // text; String.valueOf turns a null argument into "null".
            default: {
                if (openCallback != null)
                    openCallback.keep(true).error(event.getCode(), String.valueOf(event.getIndexArgs(0)));
                break;
            }
        }
    }

    @Override
    public void onConnecting() {
        // The status listener gets 1 to 5 for connecting, connected, failed, kicked offline and
        // signature expired.
        if (statusCallback != null)
            statusCallback.keep(true).success(CODE_SUCCESS, "onConnecting");
    }

    @Override
    public void onConnectSuccess() {
        if (statusCallback != null)
            statusCallback.keep(true).success(2, "onConnSuccess");
    }

    @Override
    public void onConnectFailed(int errorCode, String errorMsg) {
        // The failure goes through success with an error JSON payload, so the kept status callback
        // stays registered.
        if (statusCallback != null)
            statusCallback.keep(true).success(3, CallbackWrapper.errorJSON(errorCode, errorMsg));
    }

    @Override
    public void onKickedOffline() {
        // Local meeting state is torn down before JS is told the user was kicked offline.
        destroyTRTC();
        if (statusCallback != null)
            statusCallback.keep(true).success(4, "onKickedOffline");
    }

    @Override
    public void onUserSigExpired() {
        // As with kick-off, an expired signature clears the local meeting before JS is notified.
        destroyTRTC();
        if (statusCallback != null)
            statusCallback.keep(true).success(5, "onUserSigExpired");
    }
}
