/*
 * Custom view that paints a filled circle with a drop shadow and stacks a title and an optional
 * content line vertically in its centre. onMeasure fixes its size, onDraw paints the circle, and
 * newCircleMarker builds an instance with its text and colours set.
 */
package com.zalrevio.libgaodemaptcrender.marker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.libgaodemaptcrender.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class CircleMarker extends LinearLayout {
    private final int circleRadius;
    private final int shadowRadius;
    private final Paint bgPaint;

    private TextView tvTitle;
    private TextView tvContent;

    private void initView() {
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
    }

    CircleMarker(Context context) {
        super(context);
        // Without this, LinearLayout skips onDraw and the circle would not be painted.
        setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = QMUIDisplayHelper.dp2px(context, 15);
        setPadding(padding, padding, padding, padding);
        LayoutInflater.from(context).inflate(R.layout.gaodemap_layout_circle_marker, this, true);
        initView();

        circleRadius = QMUIDisplayHelper.dp2px(getContext(), 40);
        shadowRadius = QMUIDisplayHelper.dp2px(getContext(), 4);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(getResources().getColor(R.color.gaodemap_marker_color));
        bgPaint.setShadowLayer(shadowRadius, 0, 2, getResources().getColor(R.color.gaodemap_marker_shadow_color));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are forced to the circle diameter plus the shadow on each side, (40 dp +
        // 4 dp) × 2 = 88 dp, regardless of the parent's specs.
        int size = MeasureSpec.makeMeasureSpec((circleRadius + shadowRadius) * 2, MeasureSpec.EXACTLY);
        super.onMeasure(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is centred, and the shadowRadius margin left by onMeasure gives the shadow
        // room inside the view.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, circleRadius, bgPaint);
        super.onDraw(canvas);
    }

    public static CircleMarker newCircleMarker(Context context, CharSequence title, CharSequence content, int color, int bgColor) {
        CircleMarker marker = new CircleMarker(context);
        marker.tvTitle.setText(title);
        // Null or empty content is hidden with GONE, so the title alone is centred.
        marker.tvContent.setVisibility(TextUtils.isEmpty(content) ? GONE : VISIBLE);
        marker.tvContent.setText(content);
        marker.tvTitle.setTextColor(color);
        marker.tvContent.setTextColor(color);
        marker.bgPaint.setColor(bgColor);
        return marker;
    }

}
