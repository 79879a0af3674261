/*
 * Custom view that paints a speech-bubble background: a rounded rectangle with a small triangle
 * pointing down from the centre of its bottom edge, plus a drop shadow, with a title and an
 * optional count laid out horizontally over it. The constructor inflates the children, converts dp
 * sizes to pixels and sets up the paint. onMeasure fixes the height, and onDraw rebuilds the
 * bubble shape from the current size. Instances come from newBubbleMarker, which fills in the text
 * and can recolour the background and count.
 */
package com.zalrevio.libgaodemaptcrender.marker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.libgaodemaptcrender.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class BubbleMarker extends LinearLayout {
    private final int bgRoundRectRadius;
    private final int bgAnchorSize;
    private final int bgHeight;
    private final int shadowRadius;

    private final Paint bgPaint;
    private final RectF bgRoundRect;
    private final Path bgPath;

    private TextView tvTitle;
    private TextView tvCount;

    private void initView() {
        tvTitle = findViewById(R.id.tv_title);
        tvCount = findViewById(R.id.tv_count);
    }

    BubbleMarker(Context context) {
        super(context);
        // LinearLayout skips onDraw by default; clearing this flag lets the bubble background be
        // painted.
        setWillNotDraw(false);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.gaodemap_layout_bubble_marker, this, true);
        initView();

        bgRoundRectRadius = QMUIDisplayHelper.dp2px(context, 3);
        bgAnchorSize = QMUIDisplayHelper.dp2px(context, 6);
        bgHeight = QMUIDisplayHelper.dp2px(getContext(), 38);
        shadowRadius = QMUIDisplayHelper.dp2px(getContext(), 4);
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is shifted up by half the triangle height, so the text is centred in the
            // rectangle rather than in the whole view, which includes the triangle.
            getChildAt(i).setTranslationY(-bgAnchorSize / 2f);
        }
        // Horizontal padding covers the shadow margin plus 7 dp of inner space, keeping the text
        // clear of the blurred edge.
        int padding = shadowRadius + QMUIDisplayHelper.dp2px(context, 7);
        setPadding(padding, 0, padding, 0);

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(getResources().getColor(R.color.gaodemap_marker_color));
        bgPaint.setShadowLayer(shadowRadius, 0, 2, getResources().getColor(R.color.gaodemap_marker_shadow_color));

        bgRoundRect = new RectF();
        bgPath = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to the bubble height plus the shadow on both sides, 38 dp + 2 × 4 dp =
        // 46 dp, whatever the parent asks; width follows the parent's spec.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(bgHeight + shadowRadius * 2, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangle stops bgAnchorSize short of the bottom to leave room for the triangle,
        // then is inset by the shadow radius so the blur fits inside the view. In a 46 dp view its
        // bottom lands at 46 − 6 − 4 = 36 dp.
        bgRoundRect.set(0, 0, getWidth(), getHeight() - bgAnchorSize);
        bgRoundRect.inset(shadowRadius, shadowRadius);
        // The path is built anew on every draw.
        bgPath.reset();
        // The triangle runs from bgAnchorSize left of centre on the rectangle's bottom edge down
        // to a tip bgAnchorSize below it (42 dp in the example), then back up to bgAnchorSize
        // right of centre.
        bgPath.moveTo(bgRoundRect.centerX() - bgAnchorSize, bgRoundRect.bottom);
        bgPath.lineTo(bgRoundRect.centerX(), bgRoundRect.bottom + bgAnchorSize);
        bgPath.lineTo(bgRoundRect.centerX() + bgAnchorSize, bgRoundRect.bottom);
        bgPath.addRoundRect(bgRoundRect, bgRoundRectRadius, bgRoundRectRadius, Path.Direction.CW);
        bgPath.close();
        canvas.drawPath(bgPath, bgPaint);
        super.onDraw(canvas);
    }

    public static BubbleMarker newBubbleMarker(Context context, CharSequence title, int count) {
        BubbleMarker marker = new BubbleMarker(context);
        marker.tvTitle.setText(title);
        // A count of 0 hides the count's parent container, not just the text view.
        if (count == 0) {
            ((View) marker.tvCount.getParent()).setVisibility(GONE);
        } else {
            ((View) marker.tvCount.getParent()).setVisibility(VISIBLE);
            marker.tvCount.setText(String.valueOf(count));
        }
        return marker;
    }

    public static BubbleMarker newBubbleMarker(Context context, CharSequence title, int count, int bgColor) {
        BubbleMarker marker = newBubbleMarker(context, title, count);
        marker.bgPaint.setColor(bgColor);
        // The count text takes the same colour as the background.
        marker.tvCount.setTextColor(bgColor);
        return marker;
    }
}
