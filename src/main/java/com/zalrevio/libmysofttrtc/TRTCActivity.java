/*
 * Full-screen screen for a live room. It either creates the room as host (createRoom true) or
 * joins one as viewer, drawing video into a view shared through TRTCHolder. onCreate takes the
 * shared holder and meeting, sets the delegate, then initVideoView either creates the view and
 * starts the room or takes back an existing view from its floating window. Results and user
 * actions become TRTCEvent objects on the holder's event bus. Error cases go through
 * showErrorDialog, whose button reports the error, sends EXIT_ROOM and finishes. A login callback
 * is added in onCreate and removed in onDestroy, which also cancels pending snapshot work.
 */
package com.zalrevio.libmysofttrtc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevio.libmysofttrtc.widget.FinishButton;
import com.zalrevio.libmysofttrtc.widget.TalkbackButton;
import com.zalrevio.libtencenttrtc.TRTCMeeting;
import com.zalrevio.libtencenttrtc.impl.room.impl.TXRoomService;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUINotchHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.trtc.TRTCCloud;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class TRTCActivity extends AppCompatActivity {

    /**
     * Request code for the overlay-permission settings screen; onActivityResult matches on it to
     * complete a minimize that was waiting for the permission.
     */
    private static final int RQ_OVERLAY_PERMISSION = 1;
    ///房间数据
    TRTCHolder trtcHolder;
    ///TRTC 对象
    TRTCMeeting trtcMeeting;
    ///加载提示
    View mLoadingView;
    //错误提示dialog
    private QMUIDialog mDialog;

    /**
     * One toast is kept and reused by toast(), so a new message replaces the current text instead
     * of queueing another toast.
     */
    private Toast mToast;

    /**
     * Holds the snapshot-saving subscriptions; onDestroy disposes them so a write still in
     * progress does not call back into a destroyed activity.
     */
    final CompositeDisposable disposables = new CompositeDisposable();
    //抓拍使用
    String anchorId;

    /**
     * Launched from the application context, which has no activity task, so FLAG_ACTIVITY_NEW_TASK
     * is required for startActivity to succeed.
     */
    public static void start(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, TRTCActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /**
     * Back is swallowed, so the room can only be left through the on-screen buttons or the error
     * dialog, each of which sends EXIT_ROOM or FLOAT_WINDOW first.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Most callbacks only log. Video availability starts the viewer's remote view, and some leave
     * and warning cases raise the error dialog that ends the screen.
     */
    private final SampleTRTCMeetingDelegate trtcMeetingDelegate = new SampleTRTCMeetingDelegate() {

        @Override
        public void onEnterRoom(long result) {
            Timber.d("onEnterRoom: %s", result);
        }

        @Override
        public void onExitRoom(int reason) {
            Timber.d("onExitRoom: %s", reason);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Timber.d("onUserVideoAvailable: %s, %s", userId, available);
            // Only a viewer watches the host. Each remote user whose video becomes available
            // replaces anchorId, so snapshots target the latest one, and ENTER_ROOM_SUCCESS is
            // sent on every such callback, not once.
            if (!trtcHolder.createRoom && available) {
                anchorId = userId;
                trtcMeeting.startRemoteView(anchorId, trtcHolder.getVideoView().getTXCloudVideoView());
                TRTCEvent.obtain(TRTCEvent.ENTER_ROOM_SUCCESS).send();
            }
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Timber.d("onRemoteUserEnterRoom: %s", userId);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Timber.d("onRemoteUserLeaveRoom: %s, %s", userId, reason);
            // Reacts only when the remembered anchor leaves, only on the viewer side, and only for
            // reason 0 or 1; any other user or reason is just logged.
            if (userId.equals(anchorId) && !trtcHolder.createRoom && (reason == 0 || reason == 1)) {
                showErrorDialog(TRTCEvent.ANCHOR_EXIT_ROOM, "主播暂时离开，请稍后",
                        new OnDialogClickListener() {
                            @Override
                            public void onClick(int code, String message) {
                                TRTCEvent.obtain(code, message).send();
                            }
                        });
            }
        }

        @Override
        public void onError(int code, String msg, Bundle extraInfo) {
            Timber.d("onError: %s, %s", code, msg);
        }

        @Override
        public void onWarning(int code, String msg, Bundle extraInfo) {
            Timber.d("onWarning: %s, %s", code, msg);
            // Host and viewer watch different codes: the host treats WARNING_NOT_FIND_UDP_CHANNEL
            // as the room being dissolved, and the viewer treats ERROR_NO_SVR_DETECTED as the
            // broadcast not having started.
            if (trtcHolder.createRoom && code == WARNING_NOT_FIND_UDP_CHANNEL) {
                showErrorDialog(TRTCEvent.ROOM_IS_DESTROY, "房间已解散",
                        new OnDialogClickListener() {
                    @Override
                    public void onClick(int code, String message) {
                        TRTCEvent.obtain(code, message).send();
                    }
                });
            } else if (!trtcHolder.createRoom && code == ERROR_NO_SVR_DETECTED) {
                showErrorDialog(TRTCEvent.ROOM_NOT_START, "服务器未响应，可能直播未开始",
                        new OnDialogClickListener() {
                    @Override
                    public void onClick(int code, String message) {
                        TRTCEvent.obtain(code, message).send();
                    }
                });
            }
        }
    };

    /**
     * Registered with TXRoomService in onCreate. Being kicked offline and an expired signature
     * both end the screen through the dialog, each with its own event code.
     */
    private final SampleLoginCallback loginCallback = new SampleLoginCallback() {
        @Override
        public void onKickedOffline() {
            showErrorDialog(TRTCEvent.KICKED_OFFLINE, "当前用户被踢下线", new OnDialogClickListener() {
                @Override
                public void onClick(int code, String message) {
                    TRTCEvent.obtain(code, message).send();
                }
            });
        }

        @Override
        public void onUserSigExpired() {
            showErrorDialog(TRTCEvent.USER_SIG_EXPIRED, "签名过期", new OnDialogClickListener() {
                @Override
                public void onClick(int code, String message) {
                    TRTCEvent.obtain(code, message).send();
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistering here keeps TXRoomService from calling back into a finished activity.
        // Disposing cancels a snapshot that is still being compressed.
        TXRoomService.getInstance().removeLoginCallback(loginCallback);
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QMUIDisplayHelper.setFullScreen(this);
        QMUIStatusBarHelper.translucent(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // 保持屏幕常亮
        // The holder's roomId, createRoom and title are read straight away by setupTRTC and
        // initController, so they must be set before start() is called.
        trtcHolder = TRTCHolder.sharedInstance();
        trtcMeeting = TRTCMeeting.sharedInstance(getApplicationContext());
        // The delegate is set before initVideoView because setupTRTC may start the room there, and
        // its callbacks go to this delegate.
        trtcMeeting.setDelegate(trtcMeetingDelegate);
        initVideoView();
        TXRoomService.getInstance().addLoginCallback(loginCallback);
    }

    /**
     * The video view is held weakly by the holder and can outlive this activity. If none exists,
     * it is created, the room is set up and a spinner is added. Otherwise the existing view is
     * taken back from its floating window and the room is not set up again.
     */
    private void initVideoView() {
        boolean firstView = false;
        if (trtcHolder.getVideoView() == null) {
            trtcHolder.initVideoView(this);
            setupTRTC();
            firstView = true;
        } else {
            trtcHolder.getVideoView().hideFloatingWindow();
        }
        // Checked again because the holder keeps only a weak reference; if the reference is empty,
        // the controls are still added, without video.
        if (trtcHolder.getVideoView() != null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addContentView(trtcHolder.getVideoView(), layoutParams);
        }
        // Order matters: addContentView stacks each new view above the earlier ones, so the video
        // is at the bottom, the controls are above it and the spinner is on top.
        initController();
        // The spinner appears only on first setup. On reuse mLoadingView stays null, and the
        // callbacks in setupTRTC null-check it before hiding it.
        if (firstView) {
            initLoadingView();
        }
    }

    /**
     * The host path creates the meeting. On code 0 it starts the camera preview into the shared
     * view and the microphone, then reports CREATE_ROOM_SUCCESS. The viewer path looks up the IM
     * group first and enters the meeting only when that lookup succeeds. Both meeting callbacks
     * hide the spinner whatever the result.
     */
    private void setupTRTC() {
        if (trtcHolder.createRoom) {
            trtcMeeting.createMeeting(trtcHolder.roomId, (code, msg) -> {
                Timber.d("createMeeting code: %s, msg: %s", code, msg);
                if (code == 0) {
                    trtcMeeting.startCameraPreview(false, trtcHolder.getVideoView());
                    trtcMeeting.startMicrophone();
                    TRTCEvent.obtain(TRTCEvent.CREATE_ROOM_SUCCESS).send();
                } else {
                    showErrorDialog(TRTCEvent.CREATE_ROOM_FAIL, "房间创建失败", new OnDialogClickListener() {
                        @Override
                        public void onClick(int code, String message) {
                            // When creation fails, the dialog button also destroys the meeting for
                            // this roomId before reporting the failure.
                            trtcMeeting.destroyMeeting(trtcHolder.roomId,
                                    (code1, msg1) -> Timber.d("destroyMeeting code: %s, msg: %s",
                                            code, msg));
                            TRTCEvent.obtain(code, message).send();
                        }
                    });
                }
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
            });
        } else {
            // The room id doubles as the IM group id. A group that is found is entered.
            List<String> groupIds = new ArrayList<>();
            groupIds.add(String.valueOf(trtcHolder.roomId));
            V2TIMManager.getGroupManager().getGroupsInfo(groupIds, new V2TIMValueCallback<List<V2TIMGroupInfoResult>>() {
                @Override
                public void onSuccess(List<V2TIMGroupInfoResult> v2TIMGroupInfoResults) {
                    // A successful entry is not reported here; ENTER_ROOM_SUCCESS is sent later
                    // from onUserVideoAvailable, once the host's video arrives.
                    trtcMeeting.enterMeeting(trtcHolder.roomId, (code, msg) -> {
                        Timber.d("enterMeeting code: %s, msg: %s", code, msg);
                        if (code != 0) {
                            showErrorDialog(TRTCEvent.ENTER_ROOM_FAIL, "进入房间失败", new OnDialogClickListener() {
                                @Override
                                public void onClick(int code, String message) {
                                    TRTCEvent.obtain(code, message).send();
                                }
                            });
                        }
                        // Hidden on both success and failure. On the group-lookup error path
                        // below, the spinner stays visible behind the dialog.
                        if (mLoadingView != null) {
                            mLoadingView.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onError(int code, String desc) {
                    Timber.d("getGroupInfo: " + code + "," + desc);
                    // Error code 6015 is reported as ROOM_IS_DESTROY. Any other code becomes
                    // GET_ROOM_FAIL, with the code and description placed in the dialog text.
                    if (code == 6015) {
                        showErrorDialog(TRTCEvent.ROOM_IS_DESTROY, "房间已解散",
                                new OnDialogClickListener() {
                                    @Override
                                    public void onClick(int code, String message) {
                                        TRTCEvent.obtain(code, message).send();
                                    }
                                });
                    } else {
                        showErrorDialog(TRTCEvent.GET_ROOM_FAIL,
                                "房间错误：" + code + "," + desc,
                                new OnDialogClickListener() {
                                    @Override
                                    public void onClick(int code, String message) {
                                        TRTCEvent.obtain(code, message).send();
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Inflates the compere layout for the host or the conferee layout for the viewer. Both must
     * contain tv_title, btn_minimize and btn_capture; the host layout also needs btn_toggle_camera
     * and btn_finish, and the viewer layout btn_close and btn_talkback.
     */
    private void initController() {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(trtcHolder.createRoom ? LayoutInflater.from(this).inflate(R.layout.trtc_layout_compere, null)
                        : LayoutInflater.from(this).inflate(R.layout.trtc_layout_conferee, null),
                layoutParams);
        TextView view = findViewById(R.id.tv_title);
        // Posted so the notch check runs on a later UI-thread pass, after the content view is
        // attached. On a notched screen, the title's parent gets a top padding equal to the status
        // bar height.
        view.post(() -> {
            //刘海屏
            if (QMUINotchHelper.hasNotch(this)) {
                View parent = ((View) view.getParent());
                parent.setPadding(0, QMUIStatusBarHelper.getStatusbarHeight(this), 0, 0);
            }
        });
        view.setText(trtcHolder.title);
        // On API 23 and above, minimizing needs overlay permission. Without it, the settings
        // screen opens and onActivityResult finishes the flow. With it, or on older versions,
        // FLOAT_WINDOW is sent and the activity finishes.
        findViewById(R.id.btn_minimize).setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, RQ_OVERLAY_PERMISSION);
                    return;
                }
            }
            TRTCEvent.obtain(TRTCEvent.FLOAT_WINDOW).send();
            finish();
        });
        findViewById(R.id.btn_capture).setOnClickListener(v -> snapshot());
        if (trtcHolder.createRoom) {
            findViewById(R.id.btn_toggle_camera).setOnClickListener(v -> {
                // The tag flips between null and 1 on each tap, so switchCamera receives true on
                // the first tap, false on the second, and so on.
                v.setTag(v.getTag() == null ? Integer.valueOf(1) : null);
                trtcMeeting.switchCamera(v.getTag() != null);
            });
            ((FinishButton)findViewById(R.id.btn_finish)).setOnFinishCallback((button) -> {
                // The host destroys the meeting, while the viewer's close button below only leaves
                // it. Both send EXIT_ROOM with createRoom and roomId as arguments.
                trtcMeeting.destroyMeeting(trtcHolder.roomId, (code, msg) -> Timber.d("destroyMeeting code: %s, msg: %s", code, msg));
                TRTCEvent.obtain(TRTCEvent.EXIT_ROOM, trtcHolder.createRoom, trtcHolder.roomId).send();
                finish();
            });
        } else {
            findViewById(R.id.btn_close).setOnClickListener(v -> {
                trtcMeeting.leaveMeeting((code, msg) -> Timber.d("leaveMeeting code: %s, msg: %s", code, msg));
                TRTCEvent.obtain(TRTCEvent.EXIT_ROOM, trtcHolder.createRoom, trtcHolder.roomId).send();
                finish();
            });
            ((TalkbackButton)findViewById(R.id.btn_talkback)).setOnTalkbackCallback(new TalkbackButton.OnTalkbackCallback() {
                @Override
                public void onTalkbackStart(TalkbackButton talkbackButton) {
                    trtcMeeting.startMicrophone();
                }

                @Override
                public void onTalkbackStop(TalkbackButton talkbackButton) {
                    trtcMeeting.stopMicrophone();
                }
            });
        }
    }

    private void initLoadingView() {
        // A 32dp white spinner, centered. It is added after the controls so it draws over them
        // until a meeting callback hides it.
        mLoadingView = new QMUILoadingView(this,
                QMUIDisplayHelper.dp2px(this, 32), Color.WHITE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addContentView(mLoadingView, layoutParams);
    }

    interface OnDialogClickListener {
        void onClick(int code, String message);
    }

    /**
     * Only one dialog exists at a time. If mDialog is already set, a later call keeps the first
     * message and listener and only shows the dialog again if it is hidden. The text comes from
     * the holder's errorMap for this code, else from message. The dialog cannot be cancelled, so
     * its button is the only way out. The button passes the original code and message to the
     * listener, clears mDialog, sends EXIT_ROOM and finishes.
     */
    final void showErrorDialog(int code, String message, OnDialogClickListener listener) {
        if (mDialog == null) {
            mDialog = new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage(trtcHolder.getErrorMessage(code, message)).setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .addAction("确定", (dialog, index) -> {
                        if (listener != null) {
                            listener.onClick(code, message);
                        }
                        dialog.dismiss();
                        mDialog = null;
                        TRTCEvent.obtain(TRTCEvent.EXIT_ROOM,
                                trtcHolder.createRoom, trtcHolder.roomId).send();
                        finish();
                    }).create();
        }
        if (!isFinishing() && mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }


    private void snapshot() {
        // Captures one frame of anchorId's stream. The bitmap is compressed to JPEG at quality 100
        // on the IO scheduler, and the result is handled on the main thread, where a saved file is
        // reported as SNAPSHOT with its absolute path.
        TRTCCloud.sharedInstance(this).snapshotVideo(anchorId,
                1, (bitmap) -> {
            if (bitmap == null) {
                return;
            }
            disposables.add(Observable.just(bitmap).map((image) -> {
                String dateStr = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
                // Uses the external cache dir when one is available, else the internal cache. A
                // plain file already named LiveRoomSnapshot is deleted so the directory can be
                // created in its place.
                File dest = new File(getExternalCacheDir() == null ? getCacheDir() :
                        getExternalCacheDir(), "LiveRoomSnapshot");
                if (dest.exists() && dest.isFile()) {
                    dest.delete();
                }
                if (!dest.exists()) {
                    // noinspection ResultOfMethodCallIgnored
                    dest.mkdirs();
                }
                // The name has one-second resolution, so two snapshots in the same second share a
                // name and FileOutputStream overwrites the earlier one.
                File file = new File(dest, String.format("qly%s.jpg", dateStr));
                try (OutputStream stream = new FileOutputStream(file)) {
                    image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    return file;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe((file) -> {
                    if (file != null && file.exists()) {
                        toast("已抓拍并存至APP相册");
                        TRTCEvent.obtain(TRTCEvent.SNAPSHOT, file.getAbsolutePath()).send();
                    } else {
                        toast("抓拍失败");
                    }
                }, (throwable) -> toast("抓拍失败")));
        });
    }

    @SuppressLint("ShowToast")
    private void toast(String txt) {
        // Created once with this activity; setText then replaces the text so quick successive
        // messages update the same toast.
        if (mToast == null) {
            mToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
        }
        mToast.setText(txt);
        mToast.show();
    }

    /**
     * Coming back from the overlay settings screen. resultCode is ignored and the permission is
     * checked again. If it was granted, the minimize completes; if not, the activity stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    @Nullable @org.jetbrains.annotations.Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RQ_OVERLAY_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                TRTCEvent.obtain(TRTCEvent.FLOAT_WINDOW).send();
                finish();
            }
        }
    }
}
