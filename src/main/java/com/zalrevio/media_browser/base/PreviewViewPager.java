/*
 * A plain ViewPager subclass with the two standard constructors, so it can be built in code or
 * inflated from layout XML.
 */
package com.zalrevio.media_browser.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The browser's pager. */
public class PreviewViewPager extends ViewPager {
    public PreviewViewPager(Context context) {
        super(context);
    }

    public PreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
