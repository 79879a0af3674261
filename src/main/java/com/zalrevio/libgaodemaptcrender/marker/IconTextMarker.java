/*
 * Inflates a layout with an icon and an optional text tag into a vertical, centred LinearLayout;
 * newIconTextMarker is the factory that fills in both.
 */
package com.zalrevio.libgaodemaptcrender.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.libgaodemaptcrender.R;

public class IconTextMarker extends LinearLayout {

    private ImageView ivIcon;
    private TextView tvText;

    private void initView() {
        ivIcon = findViewById(R.id.iv_icon);
        tvText = findViewById(R.id.tv_text);
    }

    /**
     * Package-private, so code outside the package builds instances through newIconTextMarker.
     */
    IconTextMarker(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.gaodemap_layout_icontext_marker, this, true);
        initView();
    }

    public static IconTextMarker newIconTextMarker(Context context, Bitmap icon, CharSequence tag) {
        IconTextMarker marker = new IconTextMarker(context);
        marker.ivIcon.setImageBitmap(icon);
        // A null or empty tag hides the text view with GONE, so it takes no space and the icon
        // alone is centred.
        marker.tvText.setVisibility(TextUtils.isEmpty(tag) ? GONE : VISIBLE);
        marker.tvText.setText(tag);
        return marker;
    }
}
