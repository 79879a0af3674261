/*
 * Process-wide singleton holding the room settings TRTCActivity reads, a weak reference to the
 * shared video view, and the event bus that TRTCEvent.send publishes to. The settings are the room
 * id, host flag, title and error-text overrides. Callers set the public fields before starting the
 * activity, and destroy() resets them.
 */
package com.zalrevio.libmysofttrtc;

import android.content.Context;
import android.text.TextUtils;

import com.zalrevio.libmysofttrtc.widget.GlobalVideoView;

import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

import java.lang.ref.WeakReference;
import java.util.Map;

public class TRTCHolder {

    private static TRTCHolder mInstance = null;
    public int roomId = -1;
    public boolean createRoom = false;
    public String title = null;
    public Map<String, String> errorMap = null;

    private WeakReference<GlobalVideoView> videoView;
    private final FlowableProcessor<TRTCEvent> eventBus;

    private TRTCHolder() {
        // Serialized so onNext can be called from SDK callback threads and the main thread
        // together. It is created only here, so destroy() keeps the bus and its subscribers.
        eventBus = PublishProcessor.<TRTCEvent>create().toSerialized();
    }

    /**
     * Created lazily on the first call; the lock covers only creation.
     */
    public static TRTCHolder sharedInstance() {
        if (mInstance == null) {
            synchronized (TRTCHolder.class) {
                if (mInstance == null) {
                    mInstance = new TRTCHolder();
                }
            }
        }
        return mInstance;
    }

    protected void initVideoView(Context context) {
        // Replaces the view only when none is held or the old one was collected. It uses the
        // application context so the view does not keep an activity alive. Because the reference
        // is weak, the view survives only while something else, such as TRTCActivity's content,
        // holds it.
        if (videoView == null || videoView.get() == null) {
            this.videoView = new WeakReference<>(new GlobalVideoView(context.getApplicationContext()));
        }
    }

    public GlobalVideoView getVideoView() {
        if (videoView == null) {
            return null;
        }
        return videoView.get();
    }

    /**
     * Restores the defaults, with roomId at -1. It hides any floating window before dropping the
     * view reference, so the next initVideoView creates a fresh view.
     */
    public void destroy() {
        roomId = -1;
        createRoom = false;
        title = null;
        errorMap = null;
        if (videoView != null) {
            if (videoView.get() != null) {
                videoView.get().hideFloatingWindow();
            }
            videoView.clear();
            videoView = null;
        }
    }

    public FlowableProcessor<TRTCEvent> getEventBus() {
        return eventBus;
    }

    /**
     * Overrides are keyed by the code as a decimal string; for example, ROOM_IS_DESTROY looks up
     * "104". A null map, a missing key or an empty value falls back to defMessage.
     */
    public String getErrorMessage(int code, String defMessage) {
        if (errorMap != null) {
            String message = errorMap.get(String.valueOf(code));
            if (!TextUtils.isEmpty(message)) {
                return message;
            }
        }
        return defMessage;
    }
}
