/*
 * A black video view that TRTC renders into through an added TextureView, and that can be lifted
 * out of the app into a small floating system window. showFloatingWindow takes the view from its
 * parent, wraps it with a close button in a rounded container and adds that container to the
 * WindowManager; hideFloatingWindow removes it so the view can be placed elsewhere. The
 * container's touch listener drags the window, snaps it to the nearer side on release and opens
 * TRTCActivity on a tap, while the close button sends an EXIT_ROOM event.
 */
package com.zalrevio.libmysofttrtc.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrevio.libmysofttrtc.R;
import com.zalrevio.libmysofttrtc.TRTCActivity;
import com.zalrevio.libmysofttrtc.TRTCEvent;
import com.zalrevio.libmysofttrtc.TRTCHolder;
import com.qmuiteam.qmui.layout.QMUIFrameLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class GlobalVideoView extends TXCloudVideoView {

    final WindowManager windowManager;

    /**
     * A sixth of the system touch slop, so a drag starts after a much smaller finger movement than
     * a normal scroll.
     */
    final int touchSlop ;

    /**
     * Cached for sizing and bounding the window; onConfigurationChanged refreshes them, for
     * example after rotation.
     */
    int screenWidth;
    int screenHeight;

    public GlobalVideoView(Context context) {
        super(context);

        setBackgroundColor(Color.BLACK);
        addVideoView(new TextureView(context));

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 6;

        screenWidth = QMUIDisplayHelper.getScreenWidth(context);
        screenHeight = QMUIDisplayHelper.getScreenHeight(context);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        screenWidth = QMUIDisplayHelper.getScreenWidth(getContext());
        screenHeight = QMUIDisplayHelper.getScreenHeight(getContext());
    }

    /** The view that TRTC shows video in: this one. */
    public TXCloudVideoView getTXCloudVideoView() {
        return this;
    }

    public void hideFloatingWindow() {
        // Does nothing if the window was never built or is not attached.
        if (this.floatingWindowContainer == null || this.floatingWindowContainer.getParent() == null) {
            return;
        }

        this.windowManager.removeView(this.floatingWindowContainer);
        // Frees this view and the close button from the container so they can be added to another
        // parent later.
        this.floatingWindowContainer.removeAllViews();
    }

    public void showFloatingWindow() {
        if (this.floatingWindowContainer != null && this.floatingWindowContainer.getParent() != null) {
            return;
        }

        if (this.floatingWindowContainer == null || floatingWindowCloseBtn == null) {
            initFloatingWindow(getContext());
        }

        // A view can have only one parent, so addView below would throw if it were still inside
        // its old layout.
        if (this.getParent() != null && this.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.getParent()).removeView(this);
        }

        this.floatingWindowContainer.removeAllViews();
        this.floatingWindowContainer.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.floatingWindowContainer.addView(floatingWindowCloseBtn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT){{
            gravity = Gravity.END;
        }});
        // Existing params are reused on later shows, so the window comes back where it was last
        // dragged; new ones are built only the first time.
        this.windowManager.addView(this.floatingWindowContainer,this.floatingWindowContainer.getLayoutParams() == null ? new WindowManager.LayoutParams() {
            {
                this.format = PixelFormat.RGBA_8888;
                // Key input stays with the app behind, and touches outside the window pass through
                // to it.
                this.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                // TYPE_PHONE is no longer accepted for overlays from Android O on, so the overlay
                // type is used there.
                this.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                        WindowManager.LayoutParams.TYPE_PHONE;

                this.width = (int) (screenWidth * 0.24f);
                // E.g. a 1080 px wide screen gives a 259 px wide window, 402 px tall (259 × 14 / 9
                // = 402.9, truncated).
                this.height = (int) (this.width * (14f / 9));

                this.gravity = Gravity.BOTTOM | Gravity.END;

                // With bottom-end gravity, y is measured up from the bottom, lifting the window
                // 100 dp.
                this.y = QMUIDisplayHelper.dp2px(getContext(), 100);
            }
        } : this.floatingWindowContainer.getLayoutParams());
    }

    /**
     * Rounded black frame holding this view and the close button, built once and kept between
     * shows.
     */
    QMUIFrameLayout floatingWindowContainer;
    private ImageView floatingWindowCloseBtn;

    @SuppressLint("ClickableViewAccessibility")
    private void initFloatingWindow(Context context) {
        this.floatingWindowContainer = new QMUIFrameLayout(context);
        this.floatingWindowContainer.setBackgroundColor(Color.BLACK);
        this.floatingWindowContainer.setRadius(QMUIDisplayHelper.dp2px(context, 5));

        this.floatingWindowCloseBtn = new ImageView(context);
        int padding = QMUIDisplayHelper.dp2px(context, 10);
        this.floatingWindowCloseBtn.setPadding(padding, padding, padding, padding);
        this.floatingWindowCloseBtn.setImageResource(R.drawable.trtc_close_small);

        this.floatingWindowContainer.setOnTouchListener(new OnTouchListener() {

            private float x;
            private float y;

            // Stays true until a move passes touchSlop, and decides on release between a tap and
            // the end of a drag.
            private boolean isClick;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        this.x = event.getRawX();
                        this.y = event.getRawY();

                        this.isClick = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float x = event.getRawX();
                        float y = event.getRawY();

                        float deltaX = x - this.x;
                        float deltaY = y - this.y;

                        // The anchor only advances when a step is applied, so slow movements add
                        // up until they pass the slop.
                        if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                            this.x = x;
                            this.y = y;

                            // the window is anchored bottom-end, so offsets grow towards the top-start
                            WindowManager.LayoutParams params = (WindowManager.LayoutParams) GlobalVideoView.this.floatingWindowContainer.getLayoutParams();
                            // Clamped to 0 up to screen width minus view width, e.g. 0..821 for a
                            // 259 px view on a 1080 px screen.
                            params.x = (int) Math.min(screenWidth - getWidth(), Math.max(0, params.x - deltaX));
                            params.y = (int) Math.min(screenHeight - getHeight(), Math.max(0, params.y - deltaY));

                            windowManager.updateViewLayout(GlobalVideoView.this.floatingWindowContainer, params);

                            this.isClick = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (this.isClick) {
                            TRTCActivity.start(getContext());
                        } else {
                            // snap to the nearer horizontal screen edge
                            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) GlobalVideoView.this.floatingWindowContainer.getLayoutParams();

                            // With the 0..821 range, x = 500 is past the midpoint 410 and animates
                            // to 821, the start side, while x = 300 goes to 0, the end side.
                            ValueAnimator animator = ValueAnimator.ofInt(params.x, params.x > (screenWidth - getWidth()) / 2 ? (screenWidth - getWidth()) : 0);

                            // Each frame writes the new x into the same params object and pushes
                            // it to the window manager, over 200 ms.
                            animator.setDuration(200).addUpdateListener(animation -> {
                                params.x = (int) animation.getAnimatedValue();

                                windowManager.updateViewLayout(GlobalVideoView.this.floatingWindowContainer, params);
                            });

                            animator.start();
                        }
                        break;
                }

                return false;
            }
        });

        // Sends EXIT_ROOM with the shared holder's createRoom and roomId; the window is not
        // removed here.
        this.floatingWindowCloseBtn.setOnClickListener(v -> {
            TRTCHolder holder = TRTCHolder.sharedInstance();
            TRTCEvent.obtain(TRTCEvent.EXIT_ROOM, holder.createRoom, holder.roomId).send();
        });
    }
}
