/*
 * Both the code constructor and the inflation constructor set the bold typeface after super runs,
 * so a fontFamily or typeface attribute in XML has no effect.
 */
package com.fenlemex.newebsfm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenlemex.newebsfm.common.S;

/**
 * TextView in the bold font (NanumSquareEB). The Typeface is cached in S.
 */
public class TextViewB extends TextView {

    public TextViewB(Context context) {
        super(context);
        setTypeface(S.getTypeface(context, true));
    }

    public TextViewB(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(S.getTypeface(context, true));
    }
}
