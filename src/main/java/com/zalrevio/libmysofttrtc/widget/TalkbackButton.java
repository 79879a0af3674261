/*
 * A text view that turns one touch gesture into a talk session. The start callback fires when the
 * first finger goes down and the stop callback fires on lift or cancel, while the view shows its
 * pressed state in between.
 */
package com.zalrevio.libmysofttrtc.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Hold-to-talk button: pressing reports onTalkbackStart and releasing reports onTalkbackStop.
 */
public class TalkbackButton extends TextView {
    private OnTalkbackCallback onTalkbackCallback;

    public TalkbackButton(Context context) {
        this(context, null);
    }

    public TalkbackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Super is never called, so TextView's usual click and long-press handling does not run;
        // moves are ignored.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (onTalkbackCallback != null) {
                    onTalkbackCallback.onTalkbackStart(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (onTalkbackCallback != null) {
                    onTalkbackCallback.onTalkbackStop(this);
                }
                break;
        }
        // Returning true claims the gesture, so the UP or CANCEL that ends the press reaches this
        // view.
        return true;
    }

    public void setOnTalkbackCallback(OnTalkbackCallback onTalkbackCallback) {
        this.onTalkbackCallback = onTalkbackCallback;
    }

    public interface OnTalkbackCallback {
        void onTalkbackStart(TalkbackButton talkbackButton);

        void onTalkbackStop(TalkbackButton talkbackButton);
    }
}
