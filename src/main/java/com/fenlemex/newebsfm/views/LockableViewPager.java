/*
 * Both constructors only forward to ViewPager and nothing is overridden, so touches, swipes and
 * adapters work exactly as in the base class.
 */
package com.fenlemex.newebsfm.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The app's ViewPager. Nothing in the app locks its paging, so it pages like a ViewPager.
 */
public class LockableViewPager extends ViewPager {

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
