package com.emilsjolander.components.StickyScrollViewItems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Small replacement of the StickyScrollViewItems library's StickyScrollView, written for this
 * project: a plain vertical ScrollView (the app marks no sticky children).
 */
public class StickyScrollView extends ScrollView {

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
