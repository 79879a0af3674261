/*
 * A round button that must be held to finish: pressing fades in a tips image and starts a ring
 * growing clockwise around the button, and releasing fades the tips out and winds the ring back.
 * One ProgressRunnable, reposted every 30 ms, changes the shared progress angle and invalidates,
 * and onDraw paints that angle as an arc in the rectangle set in onMeasure. At a full 360 degrees
 * the runnable stops and the OnFinishCallback is told, and the ring stays full until the finger
 * lifts.
 */
package com.zalrevio.libmysofttrtc.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalrevio.libmysofttrtc.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class FinishButton extends FrameLayout {

    private ImageButton mBtnAction;
    private ImageView mIvTips;
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF progressRect = new RectF();
    /**
     * Ring sweep in degrees, kept between 0 and 360 by ProgressRunnable and read by onDraw.
     */
    private float progress = 0;
    private ProgressRunnable progressRunnable;
    private static final int INTERVAL = 30;
    private OnFinishCallback onFinishCallback;

    public FinishButton(@NonNull Context context) {
        this(context, null);
    }

    public FinishButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FinishButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must run before initView, since btn_action and iv_tips exist only once the layout is
        // inflated into this view.
        LayoutInflater.from(context).inflate(R.layout.trtc_finish_button, this);
        initView();

        this.progressPaint.setColor(Color.parseColor("#4962FD"));
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeWidth(QMUIDisplayHelper.dp2px(context, 3));
        this.progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        mBtnAction = findViewById(R.id.btn_action);
        mIvTips = findViewById(R.id.iv_tips);

        // Returning true consumes every event, so the ImageButton's own touch handling never runs;
        // moves change nothing.
        mBtnAction.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    playTipsAnimation(true);
                    playProgressAnimation(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    playTipsAnimation(false);
                    playProgressAnimation(false);
                    break;
            }

            return true;
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        FrameLayout.LayoutParams params = (LayoutParams) mIvTips.getLayoutParams();
        // The bottom margin is half the tips height plus half the button height, e.g. a 40 px tip
        // over a 120 px button gets 80 px.
        params.bottomMargin = mIvTips.getMeasuredHeight() / 2 + mBtnAction.getMeasuredHeight() / 2;
        mIvTips.setLayoutParams(params);

        this.progressRect.set(this.mBtnAction.getLeft(), this.mBtnAction.getTop(),
                this.mBtnAction.getRight(),this.mBtnAction.getBottom());
        // Grows the rectangle 9 dp outwards on each side so the ring surrounds the button instead
        // of covering it.
        this.progressRect.inset(-QMUIDisplayHelper.dp2px(getContext(), 9),
                -QMUIDisplayHelper.dp2px(getContext(), 9));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Starts at 12 o'clock and sweeps clockwise by progress degrees, without lines to the
        // centre.
        canvas.drawArc(this.progressRect, -90, this.progress, false, this.progressPaint);
    }

    private void playTipsAnimation(boolean down) {
        if (down) {
            this.mIvTips.animate().alpha(1).setDuration(200).start();
        } else {
            this.mIvTips.animate().alpha(0).setDuration(200).start();
        }
    }

    private void playProgressAnimation(boolean advance) {
        // Built on the first touch; setWillNotDraw(false) is needed because a FrameLayout skips
        // onDraw by default.
        if (this.progressRunnable == null) {
            this.setWillNotDraw(false);
            this.progressRunnable = new ProgressRunnable();
        }

        this.progressRunnable.setAdvance(advance);

        // Keeps at most one pending copy, so a quick release switches direction instead of running
        // two loops at double speed.
        removeCallbacks(this.progressRunnable);

        post(this.progressRunnable);
    }

    private class ProgressRunnable implements Runnable {

        private boolean advance;

        void setAdvance(boolean advance) {
            this.advance = advance;
        }

        @Override
        public void run() {
            // 5.4 degrees per frame: a full circle takes about 2 seconds
            if (this.advance) {
                progress += 5.4f;
            } else {
                progress -= 5.4f;
            }

            FinishButton.this.invalidate();

            // Posted before the bounds checks so the removeCallbacks below can cancel this very
            // repost.
            postDelayed(this, FinishButton.INTERVAL);

            if (progress <= 0) {
                progress = 0f;
                removeCallbacks(this);
            }

            // Reached on the 67th step: 66 steps give 356.4, the 67th gives 361.8, clamped to 360
            // before the callback.
            if (progress >= 360) {
                progress = 360f;
                removeCallbacks(this);
                if (onFinishCallback != null) {
                    onFinishCallback.onFinish(FinishButton.this);
                }
            }
        }
    }

    /**
     * Replaces any earlier callback; with null, a full ring only stops.
     */
    public void setOnFinishCallback(OnFinishCallback onFinishCallback) {
        this.onFinishCallback = onFinishCallback;
    }

    public interface OnFinishCallback {
        void onFinish(FinishButton finishButton);
    }
}
