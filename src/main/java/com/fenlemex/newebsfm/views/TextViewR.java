/*
 * Each constructor lets TextView apply the layout's attributes first and then sets the regular
 * typeface, so this font always wins over one named in XML.
 */
package com.fenlemex.newebsfm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenlemex.newebsfm.common.S;

/**
 * TextView in the regular font (NanumSquareR). The Typeface is cached in S.
 */
public class TextViewR extends TextView {

    public TextViewR(Context context) {
        super(context);
        setTypeface(S.getTypeface(context, false));
    }

    public TextViewR(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(S.getTypeface(context, false));
    }
}
